/*
 * Records the key that KeyModule.provide uses, as the view model's class name.
 */
package ru.minetix.app.ui.registration;

/**
 * A class containing the string used in the {@link dagger.multibindings.LazyClassKey} annotation.
 */
public final class RegistrationViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  // Keeps a reference to the key class.
  static RegistrationViewModel keepFieldType;
  /**
   * Must equal RegistrationViewModel's fully qualified name, or the key no longer names that
   * class.
   */
  public static String lazyClassKeyName = "ru.minetix.app.ui.registration.RegistrationViewModel";
}
