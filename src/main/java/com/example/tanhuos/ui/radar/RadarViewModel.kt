/*
 * Declares an empty ViewModel with no state or methods.
 */
package com.example.tanhuos.ui.radar

import androidx.lifecycle.ViewModel

class RadarViewModel : ViewModel()
