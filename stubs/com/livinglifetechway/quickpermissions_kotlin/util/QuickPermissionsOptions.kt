// Stand-in for quickpermissions-kotlin, which no registry here serves: only what this app calls.
package com.livinglifetechway.quickpermissions_kotlin.util

/** Shown when the permissions asked for are refused. */
class QuickPermissionsOptions(val rationaleMessage: String = "")
