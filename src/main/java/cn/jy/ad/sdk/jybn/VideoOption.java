/*
 * Holds seven video playback settings, created either with fixed defaults by the no-argument
 * constructor or from a Builder that starts from the same defaults. The Builder's fluent setters
 * collect values, and build() copies them into a new VideoOption, which has no setters of its own.
 * The getters only read back what construction stored.
 */
package cn.jy.ad.sdk.jybn;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class VideoOption {
    private boolean autoPlayMuted;
    /**
     * Meant to hold one of the AutoPlayPolicy constants, but nothing checks the range, so any int
     * given to the Builder is stored as is.
     */
    private int autoPlayPolicy;
    private boolean detailPageMuted;
    private boolean enableDetailPage;
    private boolean enableUserControl;
    private boolean needCoverImage;
    private boolean needProgressBar;

    @Deprecated
    public int getAutoPlayPolicy() {
        return this.autoPlayPolicy;
    }

    @Deprecated
    public boolean isAutoPlayMuted() {
        return this.autoPlayMuted;
    }

    @Deprecated
    public boolean isDetailPageMuted() {
        return this.detailPageMuted;
    }

    @Deprecated
    public boolean isEnableDetailPage() {
        return this.enableDetailPage;
    }

    @Deprecated
    public boolean isEnableUserControl() {
        return this.enableUserControl;
    }

    @Deprecated
    public boolean isNeedCoverImage() {
        return this.needCoverImage;
    }

    @Deprecated
    public boolean isNeedProgressBar() {
        return this.needProgressBar;
    }

    /**
     * WIFI is 0 and is the default policy in both the Builder and the no-argument constructor.
     */
    public interface AutoPlayPolicy {
        public static final int ALWAYS = 1;
        public static final int NEVER = 2;
        public static final int WIFI = 0;
    }

    /**
     * Has SOURCE retention, so the compiler drops it; it has no members and nothing here applies
     * it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface AutoPolicy {
    }

    /**
     * Its defaults match the no-argument constructor. Each setter returns the same builder for
     * chaining, and every build() call makes a new VideoOption from the values held at that
     * moment, so later setter calls do not change options that were already built.
     */
    public static class Builder {
        private boolean autoPlayMuted = true;
        private int autoPlayPolicy = AutoPlayPolicy.WIFI;
        private boolean detailPageMuted = true;
        private boolean enableDetailPage = true;
        private boolean enableUserControl = false;
        private boolean needCoverImage = true;
        private boolean needProgressBar = true;

        public VideoOption build() {
            return new VideoOption(this);
        }

        public Builder setAutoPlayMuted(boolean autoPlayMuted) {
            this.autoPlayMuted = autoPlayMuted;
            return this;
        }

        public Builder setAutoPlayPolicy(int autoPlayPolicy) {
            this.autoPlayPolicy = autoPlayPolicy;
            return this;
        }

        public Builder setDetailPageMuted(boolean detailPageMuted) {
            this.detailPageMuted = detailPageMuted;
            return this;
        }

        public Builder setEnableDetailPage(boolean enableDetailPage) {
            this.enableDetailPage = enableDetailPage;
            return this;
        }

        public Builder setEnableUserControl(boolean enableUserControl) {
            this.enableUserControl = enableUserControl;
            return this;
        }

        public Builder setNeedCoverImage(boolean needCoverImage) {
            this.needCoverImage = needCoverImage;
            return this;
        }

        public Builder setNeedProgressBar(boolean needProgressBar) {
            this.needProgressBar = needProgressBar;
            return this;
        }
    }

    /**
     * Defaults are autoplay on Wi-Fi, muted autoplay and detail page, cover image, progress bar
     * and detail page on, and user control off.
     */
    public VideoOption() {
        this.autoPlayPolicy = AutoPlayPolicy.WIFI;
        this.autoPlayMuted = true;
        this.detailPageMuted = true;
        this.needCoverImage = true;
        this.needProgressBar = true;
        this.enableDetailPage = true;
        this.enableUserControl = false;
    }

    /**
     * The defaults are assigned first and then each one is replaced from the builder, so every
     * final value comes from the builder. Reading the builder's private fields works because
     * Builder is nested in this class. A null builder throws NullPointerException at the first
     * copy.
     */
    public VideoOption(Builder builder) {
        this.autoPlayPolicy = AutoPlayPolicy.WIFI;
        this.autoPlayMuted = true;
        this.detailPageMuted = true;
        this.needCoverImage = true;
        this.needProgressBar = true;
        this.enableDetailPage = true;
        this.enableUserControl = false;
        this.autoPlayPolicy = builder.autoPlayPolicy;
        this.autoPlayMuted = builder.autoPlayMuted;
        this.detailPageMuted = builder.detailPageMuted;
        this.needCoverImage = builder.needCoverImage;
        this.needProgressBar = builder.needProgressBar;
        this.enableDetailPage = builder.enableDetailPage;
        this.enableUserControl = builder.enableUserControl;
    }
}
