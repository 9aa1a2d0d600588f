// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: the AdParameters text handed to a VPAID creative.
package ru.valvoro.models

data class VPaidParameters(val value: String)
