package com.example.tanhuos.ui.home

import com.example.tanhuos.base.PlainActivity

class AllBrandActivity : PlainActivity("全部潮牌")
