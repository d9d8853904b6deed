/*
 * Pairs a Telegram Bot API method name with the form fields to post.
 */
package ru.zenletro.reporter;

import java.util.Map;

public record TelegramMedia(String method, Map<String, Object> content) {
}
