/*
 * Runtime-retained annotation carrying one Int, so reflection can read it.
 */
package com.example.tanhuos.ui.home

@Retention(AnnotationRetention.RUNTIME)
annotation class BindView(val value: Int)
