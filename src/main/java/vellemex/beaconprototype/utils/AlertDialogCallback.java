/*
 * Single-method callback interface that hands a result of type T to its implementer.
 */
package vellemex.beaconprototype.utils;

public interface AlertDialogCallback<T> {

    void alertDialogCallback(T result);
}
