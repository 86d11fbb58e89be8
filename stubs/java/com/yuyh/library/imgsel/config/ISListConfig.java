// Stand-in for ImageSelector's ISListConfig and its Builder: the options of the image list screen
// (ui.ISListActivity), passed to it in the start intent.
package com.yuyh.library.imgsel.config;

import java.io.Serializable;

public class ISListConfig implements Serializable {

    public boolean multiSelect;
    public int maxNum;
    public String btnText;
    public int btnTextColor;
    public int statusBarColor;
    public int titleBgColor;
    public int backResId;
    public String title;
    public int titleColor;
    public String allImagesText;
    public boolean needCrop;
    public int aspectX, aspectY, outputX, outputY;

    private ISListConfig(Builder builder) {
        multiSelect = builder.multiSelect;
        maxNum = builder.maxNum;
        btnText = builder.btnText;
        btnTextColor = builder.btnTextColor;
        statusBarColor = builder.statusBarColor;
        titleBgColor = builder.titleBgColor;
        backResId = builder.backResId;
        title = builder.title;
        titleColor = builder.titleColor;
        allImagesText = builder.allImagesText;
        needCrop = builder.needCrop;
        aspectX = builder.aspectX;
        aspectY = builder.aspectY;
        outputX = builder.outputX;
        outputY = builder.outputY;
    }

    public static class Builder {
        private boolean multiSelect;
        private int maxNum;
        private String btnText;
        private int btnTextColor;
        private int statusBarColor;
        private int titleBgColor;
        private int backResId;
        private String title;
        private int titleColor;
        private String allImagesText;
        private boolean needCrop;
        private int aspectX, aspectY, outputX, outputY;

        public Builder multiSelect(boolean multiSelect) {
            this.multiSelect = multiSelect;
            return this;
        }

        public Builder maxNum(int maxNum) {
            this.maxNum = maxNum;
            return this;
        }

        public Builder btnText(String btnText) {
            this.btnText = btnText;
            return this;
        }

        public Builder btnTextColor(int btnTextColor) {
            this.btnTextColor = btnTextColor;
            return this;
        }

        public Builder statusBarColor(int statusBarColor) {
            this.statusBarColor = statusBarColor;
            return this;
        }

        public Builder titleBgColor(int titleBgColor) {
            this.titleBgColor = titleBgColor;
            return this;
        }

        public Builder backResId(int backResId) {
            this.backResId = backResId;
            return this;
        }

        public Builder title(String title) {
            this.title = title;
            return this;
        }

        public Builder titleColor(int titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public Builder allImagesText(String allImagesText) {
            this.allImagesText = allImagesText;
            return this;
        }

        public Builder needCrop(boolean needCrop) {
            this.needCrop = needCrop;
            return this;
        }

        public Builder cropSize(int aspectX, int aspectY, int outputX, int outputY) {
            this.aspectX = aspectX;
            this.aspectY = aspectY;
            this.outputX = outputX;
            this.outputY = outputY;
            return this;
        }

        /** Asked for by the app; the stand-in's screen has no camera entry, so it is not kept. */
        public Builder needCamera(boolean needCamera) {
            return this;
        }

        public ISListConfig build() {
            return new ISListConfig(this);
        }
    }
}
