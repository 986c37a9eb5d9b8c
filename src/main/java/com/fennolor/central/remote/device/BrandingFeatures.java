/*
 * Holds one branding feature as two integer values plus a type saying whether it applies to the
 * speaker or the microphone; the no-argument constructor leaves both ints at zero and the type
 * null.
 */
package com.fennolor.central.remote.device;

public class BrandingFeatures {
    public static enum BrandingFeatureType {
        speakerBrandingFeatureType,
        micBrandingFeatureType;
    }

    public int m_brandingFeatureName;
    public int m_brandingFeature;
    public BrandingFeatureType m_brandingFeatureType;

    public BrandingFeatures() {

    }
    
    public BrandingFeatures(int brandingFeatureName, int brandingFeature,
            BrandingFeatureType brandingFeatureType) {
        this.m_brandingFeatureName = brandingFeatureName;
        this.m_brandingFeature = brandingFeature;
        this.m_brandingFeatureType = brandingFeatureType;
    }
}
