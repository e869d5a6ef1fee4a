/*
 * A Gson TypeToken subclass that keeps the nullable ResponseBody type at runtime.
 */
package com.example.tanhuos.ui.taobao

import com.example.tanhuos.api.ResponseBody
import com.google.gson.reflect.TypeToken

internal class SkipResponseTypeToken4 : TypeToken<ResponseBody?>()
