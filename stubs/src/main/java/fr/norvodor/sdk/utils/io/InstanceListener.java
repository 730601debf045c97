package fr.norvodor.sdk.utils.io;

/**
 * Stand-in for the maker's utilities library: told when an instance is created or disposed.
 */
public interface InstanceListener<T> {

    void onCreated(T instance);

    void onDisposed(T instance);
}
