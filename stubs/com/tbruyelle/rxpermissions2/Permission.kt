// Stand-in for the permission library's Permission: one permission and whether it is granted.
package com.tbruyelle.rxpermissions2

data class Permission(val name: String, val granted: Boolean)
