// Stand-in for the AndroidX recommendation library (androidx.recommendation:recommendation), which
// no registry here serves. Only the members the app calls: the recommendation becomes a plain
// Notification in the "recommendation" category.
package androidx.recommendation.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

public final class ContentRecommendation {
    public static final int INTENT_TYPE_ACTIVITY = 1;

    private final Builder b;

    private ContentRecommendation(Builder builder) {
        this.b = builder;
    }

    public Notification getNotificationObject(Context context) {
        Notification.Builder n = new Notification.Builder(context)
                .setCategory(Notification.CATEGORY_RECOMMENDATION)
                .setContentTitle(b.title)
                .setContentText(b.text)
                .setAutoCancel(b.autoDismiss)
                .setSmallIcon(b.badgeIcon);
        if (b.contentImage != null)
            n.setLargeIcon(b.contentImage);
        if (b.intent != null)
            n.setContentIntent(PendingIntent.getActivity(context, b.requestCode, b.intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, b.options));
        Bundle extras = new Bundle();
        extras.putString("android.backgroundImageUri", b.backgroundImageUri);
        extras.putString("idTag", b.idTag);
        n.addExtras(extras);
        return n.build();
    }

    public static final class Builder {
        private int badgeIcon;
        private String idTag;
        private String title;
        private String text;
        private String backgroundImageUri;
        private Intent intent;
        private int requestCode;
        private Bundle options;
        private Bitmap contentImage;
        private boolean autoDismiss;

        public Builder setBadgeIcon(int iconResourceId) {
            badgeIcon = iconResourceId;
            return this;
        }

        public Builder setIdTag(String idTag) {
            this.idTag = idTag;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        public Builder setBackgroundImageUri(String uri) {
            backgroundImageUri = uri;
            return this;
        }

        /**
         * The intentType argument is ignored, so the stored intent always becomes an activity
         * PendingIntent, while the library also accepts broadcast and service types and picks the
         * PendingIntent kind from this argument.
         */
        public Builder setContentIntentData(int intentType, Intent intent, int requestCode, Bundle options) {
            this.intent = intent;
            this.requestCode = requestCode;
            this.options = options;
            return this;
        }

        public Builder setContentImage(Bitmap image) {
            contentImage = image;
            return this;
        }

        public Builder setAutoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        public ContentRecommendation build() {
            return new ContentRecommendation(this);
        }
    }
}
