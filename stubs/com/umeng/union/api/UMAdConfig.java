// Stand-in for the Umeng SDK (ad union part, UMAdConfig): holds the slot id of one ad request.
package com.umeng.union.api;

public class UMAdConfig {
    private final String slotId;

    private UMAdConfig(String slotId) { this.slotId = slotId; }

    public static class Builder {
        private String slotId;

        public Builder setSlotId(String id) { slotId = id; return this; }

        public UMAdConfig build() { return new UMAdConfig(slotId); }
    }
}
