// Stand-in for Urban Airship's AirshipConfigOptions: the builder reads the app's assets/<name> properties file
// (developmentAppKey, developmentAppSecret, productionAppKey, productionAppSecret, inProduction) and takes the
// settings the app makes in code; the built options hold the key and secret of the chosen mode.
package com.urbanairship;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {

    public final String appKey;
    public final String appSecret;
    public final boolean inProduction;
    public final int notificationAccentColor;

    private AirshipConfigOptions(Builder builder) {
        inProduction = builder.inProduction;
        appKey = inProduction ? builder.productionAppKey : builder.developmentAppKey;
        appSecret = inProduction ? builder.productionAppSecret : builder.developmentAppSecret;
        notificationAccentColor = builder.notificationAccentColor;
    }

    public static class Builder {
        private String developmentAppKey;
        private String developmentAppSecret;
        private String productionAppKey;
        private String productionAppSecret;
        private boolean inProduction;
        private int notificationAccentColor;

        public Builder applyProperties(Context context, String propertiesFile) {
            Properties properties = new Properties();
            try (InputStream in = context.getAssets().open(propertiesFile)) {
                properties.load(in);
            } catch (IOException e) {
                Log.e("UAirship", "Unable to read " + propertiesFile + ": " + e.getMessage());
                return this;
            }
            // Only these five keys are read; Urban Airship's parser also reads others from the
            // file, such as gcmSender and notificationAccentColor.
            developmentAppKey = properties.getProperty("developmentAppKey");
            developmentAppSecret = properties.getProperty("developmentAppSecret");
            productionAppKey = properties.getProperty("productionAppKey");
            productionAppSecret = properties.getProperty("productionAppSecret");
            inProduction = Boolean.parseBoolean(properties.getProperty("inProduction"));
            return this;
        }

        public Builder setInProduction(boolean inProduction) {
            this.inProduction = inProduction;
            return this;
        }

        public Builder setNotificationAccentColor(int notificationAccentColor) {
            this.notificationAccentColor = notificationAccentColor;
            return this;
        }

        public AirshipConfigOptions build() {
            return new AirshipConfigOptions(this);
        }
    }
}
