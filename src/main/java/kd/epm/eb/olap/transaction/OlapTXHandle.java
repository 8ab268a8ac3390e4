package kd.epm.eb.olap.transaction;

import kd.bos.db.tx.TXHandle;

/** Closing it after markRollback restores the cube as it was when it opened. */
public class OlapTXHandle extends TXHandle {
}
