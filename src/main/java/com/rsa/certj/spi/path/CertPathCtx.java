package com.rsa.certj.spi.path;

import com.rsa.certj.DatabaseService;

/** The context a certification path is built in: the database that holds its certificates and keys. */
public class CertPathCtx {

    private final DatabaseService database;

    public CertPathCtx(DatabaseService database) {
        this.database = database;
    }

    public DatabaseService getDatabase() {
        return database;
    }
}
