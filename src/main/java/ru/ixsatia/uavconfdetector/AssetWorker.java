/*
 * Reads bundled app assets and hands them to other apps for viewing. Directory listings and whole
 * or truncated file contents come straight from the AssetManager of the held Context. To open a
 * file, its bytes are first copied into the app's private files directory under the same name.
 * That copy is then exposed through a FileProvider content URI and sent in an ACTION_VIEW intent
 * with read permission. In the open path, failures are reported to the caller's error consumer as
 * a localized message instead of being thrown.
 */
package ru.ixsatia.uavconfdetector;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class AssetWorker {
    /**
     * Every method uses this one context for assets, private file storage, string resources and
     * starting activities.
     */
    Context context;
    private static final String TAG = "UAV24";

    public AssetWorker(Context context) {
        this.context = context;
    }

    public List<String> viewAssetDirectory(String root) throws IOException {
        // Returns the names directly under root, not full paths, in a fixed-size list backed by
        // the array.
        String[] assets = context.getAssets().list(root);
        return Arrays.asList(assets);
    }

    public byte[] loadAssetFile(String path) throws IOException {
        AssetManager assetManager = context.getAssets();
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try (InputStream stream = assetManager.open(path)) {
            byte[] buffer = new byte[4096];
            // Copies in 4 KiB chunks until read returns -1 at end of stream.
            int read = stream.read(buffer);
            while (read > 0) {
                byteArrayOutputStream.write(buffer, 0, read);
                read = stream.read(buffer);
            }
        }
        // Closing a ByteArrayOutputStream has no effect, so toByteArray still returns the
        // collected bytes.
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();
    }

    public byte[] loadAssetPreviewFile(String path, int size) throws IOException {
        AssetManager assetManager = context.getAssets();
        byte[] buffer = new byte[size];
        try (InputStream stream = assetManager.open(path)) {
            // readNBytes blocks until size bytes are read or the stream ends. If the asset is
            // shorter, the rest of the array stays zero; for example, a 10-byte asset with size 16
            // gives 10 data bytes followed by 6 zeros.
            stream.readNBytes(buffer, 0, size);
        }
        return buffer;
    }

    public void openMimeFile(String fileName, String mime, Consumer<String> errorConsumer) {
        try {
            AssetManager assetManager = context.getAssets();
            // The stream is passed on to openMimeInputSteamFile, which closes it after the copy
            // succeeds or fails.
            InputStream inputAsset = assetManager.open(fileName);
            openMimeInputSteamFile(fileName, inputAsset, mime, errorConsumer);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            errorConsumer.accept(context.getString(R.string.failed_opening_cln_ps, e.getMessage()));
        }
    }

    /**
     * The copy is written under fileName in the private files directory, so the name must have no
     * path separators, because openFileOutput rejects them. A later call with the same name
     * overwrites the earlier copy.
     */
    public void openMimeInputSteamFile(String fileName, InputStream inputStream, String mime, Consumer<String> errorConsumer) {
        try {
            try (FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                transfer(inputStream, outputStream);
            }
            inputStream.close();
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
            errorConsumer.accept(context.getString(R.string.failed_opening_cln_ps, e.getMessage()));
            try {
                inputStream.close();
            } catch (IOException ignored) {
            }
            return;
        }

        // Resolves the same file that openFileOutput just wrote, so the URI points at the fresh
        // copy.
        File newFile = context.getFileStreamPath(fileName);

        Uri uri;
        try {
            // The authority is the package name plus ".provider". It must match a provider
            // declared for this app that covers the files directory; otherwise getUriForFile
            // throws and no viewer is started.
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", newFile);
        } catch (Exception e) {
            e.printStackTrace();
            errorConsumer.accept(context.getString(R.string.view_not_available, e.getMessage()));
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mime);
        // Without this grant, the receiving app cannot read the private content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            errorConsumer.accept(context.getString(R.string.viewer_for_ps_not_found, mime));
        } catch (Exception e) {
            e.printStackTrace();
            errorConsumer.accept(context.getString(R.string.view_not_available, e.getMessage()));
        }
    }

    public static void transfer(InputStream inputStream, OutputStream outputStream) throws IOException {
        byte[] buffer = new byte[4096];
        int read = inputStream.read(buffer);
        while (read > 0) {
            outputStream.write(buffer, 0, read);
            read = inputStream.read(buffer);
        }
    }
}
