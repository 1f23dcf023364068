-- The table ZenlabexSignatureCreatorNode reads its key store from:
-- SELECT CERTIFICATE_FILE FROM MWCONFIG.CERTIFICATE WHERE ID = ?
-- ID is the certificate id of the node's config (db://file##id); CERTIFICATE_FILE holds a PKCS12 key store.
CREATE SCHEMA IF NOT EXISTS MWCONFIG;
CREATE TABLE IF NOT EXISTS MWCONFIG.CERTIFICATE (
    ID VARCHAR(64) NOT NULL PRIMARY KEY,
    CERTIFICATE_FILE BLOB NOT NULL
);
