package app.hephaestus;

import android.os.IInterface;

/**
 * Binder interface of the "hephaestus" helper service (transaction 1: a string in, an int out).
 */
public interface HephaestusService extends IInterface {
}
