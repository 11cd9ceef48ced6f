package com.welnemex.bluetooth.spectro;

/**
 * One sample of a reflectance curve: wavelength in nm and reflectance factor (1.0 = perfect
 * reflector).
 */
public class SpectralPoint {
    /**
     * Immutable sample; toString gives, for example, "400nm: 0.52".
     */
    private final int wavelength;
    private final float intensity;

    public SpectralPoint(int wavelength, float intensity) {
        this.wavelength = wavelength;
        this.intensity = intensity;
    }

    public int getWavelength() {
        return wavelength;
    }

    public float getIntensity() {
        return intensity;
    }

    @Override
    public String toString() {
        return wavelength + "nm: " + intensity;
    }
}
