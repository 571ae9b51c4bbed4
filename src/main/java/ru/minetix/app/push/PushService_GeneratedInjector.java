/*
 * Declares the one method that fills a PushService's injected fields.
 */
package ru.minetix.app.push;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public interface PushService_GeneratedInjector {
  void injectPushService(PushService pushService);
}
