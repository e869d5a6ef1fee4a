/*
 * A ViewModel with no state or methods of its own.
 */
package com.example.tanhuos.ui.home

import androidx.lifecycle.ViewModel

class HomeViewModel : ViewModel()
