// Stand-in for the Valvoro ad SDK (ru.valvoro.*), which no registry serves. Only the members the vendored
// code calls: the view an ad is shown in.
package ru.valvoro.interfaces

interface AdView
