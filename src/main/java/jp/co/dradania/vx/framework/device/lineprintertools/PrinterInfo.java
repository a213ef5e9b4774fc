/*
 * Holds one discovered printer's connection details as plain getters and setters, with no checks
 * and no defaults beyond null and 0. A LAN entry from NetworkPrinterInfo sets the connect type,
 * model, address and TCP port. The port, baud rate, bit length, parity, stop bit and flow control
 * enums describe serial settings and stay null unless set.
 */
package jp.co.dradania.vx.framework.device.lineprintertools;

import java.net.InetAddress;

/**
 * A printer found by SerialPrinterInfo or NetworkPrinterInfo.
 */
public class PrinterInfo {

    /**
     * CONNECTTYPE_LAN is what NetworkPrinterInfo sets, along with the address and TCP port.
     */
    public enum ConnectType {
        CONNECTTYPE_COM, CONNECTTYPE_LAN
    }

    public enum Port {
        PORT_COM1, PORT_COM2, PORT_COM3, PORT_COM4, PORT_COM5, PORT_COM6
    }

    public enum BaudRate {
        BAUDRATE_4800, BAUDRATE_9600, BAUDRATE_19200, BAUDRATE_38400, BAUDRATE_115000
    }

    public enum BitLen {
        BITLEN_8
    }

    public enum ParityBit {
        PARITYBIT_NON
    }

    public enum StopBit {
        STOPBIT_1
    }

    public enum FlowCntl {
        FLOWCNTL_NON
    }

    public enum DevModel {
        DEVMODEL_UP400, DEVMODEL_UP370
    }

    private ConnectType mConnectType;
    private Port mPort;
    private BaudRate mBaudRate;
    private BitLen mBitLen;
    private ParityBit mParityBit;
    private StopBit mStopBit;
    private FlowCntl mFlowCntl;
    private DevModel mDevModel;
    /**
     * Null until setAddress is called; NetworkPrinterInfo sets it to the host that answered.
     */
    private InetAddress mAddress;
    /**
     * 0 until setTcpPort is called; NetworkPrinterInfo sets it to 9100.
     */
    private int mTcpPort;

    public ConnectType getConnectType() {
        return mConnectType;
    }

    public void setConnectType(ConnectType connectType) {
        mConnectType = connectType;
    }

    public Port getPort() {
        return mPort;
    }

    public void setPort(Port port) {
        mPort = port;
    }

    public BaudRate getBaudRate() {
        return mBaudRate;
    }

    public void setBaudRate(BaudRate baudRate) {
        mBaudRate = baudRate;
    }

    public BitLen getBitLen() {
        return mBitLen;
    }

    public void setBitLen(BitLen bitLen) {
        mBitLen = bitLen;
    }

    public ParityBit getParityBit() {
        return mParityBit;
    }

    public void setParityBit(ParityBit parityBit) {
        mParityBit = parityBit;
    }

    public StopBit getStopBit() {
        return mStopBit;
    }

    public void setStopBit(StopBit stopBit) {
        mStopBit = stopBit;
    }

    public FlowCntl getFlowCntl() {
        return mFlowCntl;
    }

    public void setFlowCntl(FlowCntl flowCntl) {
        mFlowCntl = flowCntl;
    }

    public DevModel getDevModel() {
        return mDevModel;
    }

    public void setDevModel(DevModel devModel) {
        mDevModel = devModel;
    }

    /** @return a network printer's address */
    public InetAddress getAddress() {
        return mAddress;
    }

    public void setAddress(InetAddress address) {
        mAddress = address;
    }

    /** @return a network printer's TCP port */
    public int getTcpPort() {
        return mTcpPort;
    }

    public void setTcpPort(int tcpPort) {
        mTcpPort = tcpPort;
    }
}
