package com.example.tanhuos.radar

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

// Robolectric's own TabHost shadow keeps the tabs in a list of its own, shows no tab strip and
// selects no first tab; with these two (robolectric.properties) the real TabHost runs, as on a phone.
@Implements(TabHost::class)
class RealTabHost : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpec
