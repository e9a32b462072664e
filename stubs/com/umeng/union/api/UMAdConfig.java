// Stand-in for the Umeng SDK (ad union part, UMAdConfig): one ad request; the stand-in's blank ads
// need nothing from it.
package com.umeng.union.api;

public class UMAdConfig {
    public static class Builder {
        public Builder setSlotId(String id) { return this; }

        public UMAdConfig build() { return new UMAdConfig(); }
    }
}
