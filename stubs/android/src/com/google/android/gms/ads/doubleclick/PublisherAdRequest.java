// Stand-in for the Google Ad Manager PublisherAdRequest: holds the custom targeting of a request.
package com.google.android.gms.ads.doubleclick;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps only the custom targeting; build hands over the builder's own map, not a copy.
 */
public final class PublisherAdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    final Map<String, List<String>> customTargeting;

    PublisherAdRequest(Map<String, List<String>> customTargeting) {
        this.customTargeting = customTargeting;
    }

    public static final class Builder {
        private final Map<String, List<String>> customTargeting = new HashMap<>();

        public Builder addCustomTargeting(String key, List<String> values) {
            customTargeting.put(key, values);
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(customTargeting);
        }
    }
}
