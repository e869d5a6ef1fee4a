/*
 * An empty list under the title 分类 with a back button.
 */
package com.example.tanhuos.ui.banni

import com.example.tanhuos.base.PlainActivity

class BanniClassifyActivity : PlainActivity("分类")
