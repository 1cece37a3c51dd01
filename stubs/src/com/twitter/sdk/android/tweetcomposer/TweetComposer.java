/*
 * Stand-in for the Twitter Kit tweet composer (com.twitter.sdk.android.tweetcomposer.TweetComposer),
 * used because the Twitter SDK can't be had here. Its builder makes a plain share intent with the
 * text, link and image.
 */
package com.twitter.sdk.android.tweetcomposer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URL;

public class TweetComposer {

    private TweetComposer() {
    }

    public static class Builder {
        private String text;
        private URL url;
        private Uri imageUri;

        public Builder(final Context context) {
        }

        public Builder text(final String text) {
            this.text = text;
            return this;
        }

        public Builder url(final URL url) {
            this.url = url;
            return this;
        }

        public Builder image(final Uri imageUri) {
            this.imageUri = imageUri;
            return this;
        }

        public Intent createIntent() {
            StringBuilder message = new StringBuilder();
            if (text != null) {
                message.append(text);
            }
            if (url != null) {
                message.append(message.length() > 0 ? " " : "").append(url);
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, message.toString());
            if (imageUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setType("image/jpeg");
            } else {
                intent.setType("text/plain");
            }
            return intent;
        }
    }
}
