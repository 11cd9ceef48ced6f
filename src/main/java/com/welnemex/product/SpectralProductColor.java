/*
 * A product colour that can give its spectral reflectance curve.
 */
package com.welnemex.product;

import com.welnemex.color.SpectralCurve;

public interface SpectralProductColor {

    SpectralCurve getSpectralCurve();
}
