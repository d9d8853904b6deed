/*
 * Fluent builders that collect Bot API form fields into a map and pair it with a send method name.
 * Each concrete builder fixes its method name in its constructor. Each overrides the inherited
 * setters only to narrow the return type, so a chain such as
 * `audioCreator().withChatId(1).withTitle("t")` keeps access to subtype methods. File arguments
 * are stored as `java.io.File` values under the field name for that media kind.
 */
package ru.zenletro.reporter;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public abstract class TelegramMediaCreator {

    /**
     * Keys are the posted field names; setting the same field again replaces the earlier value.
     */
    protected Map<String, Object> contents;

    protected String sendMethod;

    protected TelegramMediaCreator(String sendMethod) {
        contents = new HashMap<>();
        this.sendMethod = sendMethod;
    }

    public TelegramMediaCreator withChatId(long id) {
        // The id is boxed to a `Long` before it is stored.
        contents.put("chat_id", id);
        return this;
    }

    public TelegramMediaCreator withCaption(String caption) {
        // Unlike title or performer, a null caption is accepted and stored as a null value.
        contents.put("caption", caption);
        return this;
    }

    public TelegramMedia create() {
        // The same map is handed over without a copy, so later `with` calls on this creator also
        // change an already created `TelegramMedia`.
        return new TelegramMedia(sendMethod, contents);
    }

    /**
     * The four factories here cover document, audio, photo and voice; a `VideoMediaCreator` is
     * built with its constructor.
     */
    public static DocumentMediaCreator documentCreator() {
        return new DocumentMediaCreator();
    }

    public static AudioMediaCreator audioCreator() {
        return new AudioMediaCreator();
    }

    public static PhotoMediaCreator photoCreator() {
        return new PhotoMediaCreator();
    }

    public static VoiceMediaCreator voiceCreator() {
        return new VoiceMediaCreator();
    }

    public static class DocumentMediaCreator extends TelegramMediaCreator {

        public DocumentMediaCreator() {
            super("sendDocument");
        }

        @Override
        public DocumentMediaCreator withChatId(long id) {
            // The cast holds because the superclass method returns `this`, which is a
            // `DocumentMediaCreator`.
            return (DocumentMediaCreator) super.withChatId(id);
        }

        @Override
        public DocumentMediaCreator withCaption(String caption) {
            return (DocumentMediaCreator) super.withCaption(caption);
        }

        public DocumentMediaCreator withDocument(Path path) {
            Objects.requireNonNull(path, () -> "Path must not be null");
            // The `File` is made from the path's string form; the file is not opened or checked
            // here.
            contents.put("document", new File(path.toString()));
            return this;
        }
    }

    /**
     * Shared base for the media kinds that accept a duration field, so audio, video and voice
     * inherit `withDuration`.
     */
    public static abstract class DurationMediaCreator extends TelegramMediaCreator {
        public DurationMediaCreator(String sendMethod) {
            super(sendMethod);
        }

        public DurationMediaCreator withDuration(long duration) {
            Objects.requireNonNull(duration, () -> "Duration must not be null");
            // The value is stored as a boxed `Long`; no unit or range is enforced here.
            contents.put("duration", duration);
            return this;
        }
    }

    public static class AudioMediaCreator extends DurationMediaCreator {

        public AudioMediaCreator() {
            super("sendAudio");
        }

        @Override
        public AudioMediaCreator withDuration(long duration) {
            return (AudioMediaCreator) super.withDuration(duration);
        }

        @Override
        public AudioMediaCreator withChatId(long id) {
            return (AudioMediaCreator) super.withChatId(id);
        }

        @Override
        public AudioMediaCreator withCaption(String caption) {
            return (AudioMediaCreator) super.withCaption(caption);
        }

        /**
         * Stores the file under "audio", the field that matches the fixed method name "sendAudio".
         */
        public AudioMediaCreator withAudio(Path path) {
            Objects.requireNonNull(path, () -> "Path must not be null");
            contents.put("audio", new File(path.toString()));
            return this;
        }

        public AudioMediaCreator withTitle(String title) {
            // Title and performer reject null with `NullPointerException` at once, rather than
            // when the request is sent.
            Objects.requireNonNull(title, () -> "Title must not be null");
            contents.put("title", title);
            return this;
        }

        public AudioMediaCreator withPerformer(String performer) {
            Objects.requireNonNull(performer, () -> "Performer must not be null");
            contents.put("performer", performer);
            return this;
        }

    }

    public static class PhotoMediaCreator extends TelegramMediaCreator {

        public PhotoMediaCreator() {
            super("sendPhoto");
        }

        @Override
        public PhotoMediaCreator withChatId(long id) {
            return (PhotoMediaCreator) super.withChatId(id);
        }

        @Override
        public PhotoMediaCreator withCaption(String caption) {
            return (PhotoMediaCreator) super.withCaption(caption);
        }

        public PhotoMediaCreator withPhoto(Path path) {
            Objects.requireNonNull(path, () -> "Path must not be null");
            contents.put("photo", new File(path.toString()));
            return this;
        }
    }

    /**
     * Fixes the method name to "sendVideo" and stores its file under "video".
     */
    public static class VideoMediaCreator extends DurationMediaCreator {

        public VideoMediaCreator() {
            super("sendVideo");
        }

        @Override
        public VideoMediaCreator withDuration(long duration) {
            return (VideoMediaCreator) super.withDuration(duration);
        }

        @Override
        public VideoMediaCreator withChatId(long id) {
            return (VideoMediaCreator) super.withChatId(id);
        }

        @Override
        public VideoMediaCreator withCaption(String caption) {
            return (VideoMediaCreator) super.withCaption(caption);
        }

        public VideoMediaCreator withVideo(Path path) {
            Objects.requireNonNull(path, () -> "Path must not be null");
            contents.put("video", new File(path.toString()));
            return this;
        }
    }

    /**
     * Fixes the method name to "sendVoice" and stores its file under "voice".
     */
    public static class VoiceMediaCreator extends DurationMediaCreator {

        public VoiceMediaCreator() {
            super("sendVoice");
        }

        @Override
        public VoiceMediaCreator withDuration(long duration) {
            return (VoiceMediaCreator) super.withDuration(duration);
        }

        @Override
        public VoiceMediaCreator withChatId(long id) {
            return (VoiceMediaCreator) super.withChatId(id);
        }

        @Override
        public VoiceMediaCreator withCaption(String caption) {
            return (VoiceMediaCreator) super.withCaption(caption);
        }

        public VoiceMediaCreator withVoice(Path path) {
            Objects.requireNonNull(path, () -> "Path must not be null");
            contents.put("voice", new File(path.toString()));
            return this;
        }
    }
}
