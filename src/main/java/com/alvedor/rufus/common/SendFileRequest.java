/*
 * Mutable request describing a file to send, together with its protocol file-transfer type and
 * crypto type. All three fields start null and are set independently through setters, and nothing
 * checks that they are set together.
 */
package com.alvedor.rufus.common;

import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;

public class SendFileRequest {

    /**
     * Stays null until setFile is called; the getter returns it as stored.
     */
    private File file_;
    private RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType_;
    private RufusProtocol.CryptoType cryptoType_;

    public File getFile() {
        return file_;
    }

    public RufusProtocol.RufusFileTransfer.FileTransferType getFileTransferType() {
        return fileTransferType_;
    }

    public void setFileTransferType(RufusProtocol.RufusFileTransfer.FileTransferType fileTransferType) {
        fileTransferType_ = fileTransferType;
    }

    public RufusProtocol.CryptoType getCryptoType() {
        return cryptoType_;
    }

    public void setCryptoType(RufusProtocol.CryptoType cryptoType) {
        cryptoType_ = cryptoType;
    }

    public void setFile(File file) {
        file_ = file;
    }

}
