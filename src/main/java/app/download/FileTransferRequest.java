/*
 * Mutable holder for one file transfer: the file, the RufusProtocol crypto type and the transfer
 * type, each null until its setter runs. Getters return exactly what was last set, with no checks.
 */
package app.download;

import com.alvedor.rufus.protocol.RufusProtocol;

import java.io.File;

public class FileTransferRequest {

    private RufusProtocol.CryptoType cryptoType;
    private File file;
    private RufusProtocol.RufusFileTransfer.FileTransferType transferType;
    
    public RufusProtocol.CryptoType getCryptoType() {
        return this.cryptoType;
    }

    public File getFile() {
        return this.file;
    }

    public RufusProtocol.RufusFileTransfer.FileTransferType getTransferType() {
        return this.transferType;
    }

    public void setCryptoType(RufusProtocol.CryptoType type) {
        this.cryptoType = type;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setTransferType(RufusProtocol.RufusFileTransfer.FileTransferType type) {
        this.transferType = type;
    }
}
