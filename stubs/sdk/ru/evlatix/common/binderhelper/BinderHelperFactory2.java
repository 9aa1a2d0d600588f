// Stand-in for the Sber device SDK (ru.evlatix.*), which no registry serves. Only the members the
// app calls; this device has no Sber services: the factory binds to nothing.
package ru.evlatix.common.binderhelper;

public interface BinderHelperFactory2 {
}
