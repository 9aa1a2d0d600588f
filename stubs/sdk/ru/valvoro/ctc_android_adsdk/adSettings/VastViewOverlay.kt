// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: the controls drawn over a playing ad (the host may supply its own).
package ru.valvoro.ctc_android_adsdk.adSettings

interface VastViewOverlay
