package com.example.tanhuos.base

import android.widget.TabHost
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowViewGroup

/**
 * Robolectric's own TabHost shadow is a fake that keeps tabs in a list and never fills the
 * TabWidget. These empty shadows replace it, so TabHost and TabSpec run the framework's real code.
 */
@Implements(TabHost::class)
class RealTabHostShadow : ShadowViewGroup()

@Implements(TabHost.TabSpec::class)
class RealTabSpecShadow
