// Stand-in for the AMap search services' forward geocoding result; the app never asks forward
// questions, so none is ever made.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
