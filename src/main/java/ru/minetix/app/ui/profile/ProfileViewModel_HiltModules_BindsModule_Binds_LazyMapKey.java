/*
 * Names ProfileViewModel as a string, the lazy class key used by the BindsModule map entry.
 */
package ru.minetix.app.ui.profile;

public final class ProfileViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static ProfileViewModel keepFieldType;

  public static String lazyClassKeyName = "ru.minetix.app.ui.profile.ProfileViewModel";
}
