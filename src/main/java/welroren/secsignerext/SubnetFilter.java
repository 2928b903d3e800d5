package welroren.secsignerext;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Class that matches an IP address against a given subnet
 *
 */
public class SubnetFilter {
	
    // network address with all bits from lowest to prefixLength masked:
    
    private byte[] 	networkBytes;
    
    // prefix length
    
    private int 	prefixLength;
    
    /**
     * 
     * @param networkAddr
     * @param prefixLength
     */
    public SubnetFilter(InetAddress networkAddr, int prefixLength){
        
        // The network is masked once here, so matches compares masked bytes with masked bytes.
        this.networkBytes = ByteArrays.maskToPrefix(networkAddr.getAddress(), prefixLength);
        this.prefixLength = prefixLength;
        
    }
    
    /**
     * Tests if hostAddr matches this filter
     * 
     * @param hostAddr
     * @return
     */
    public boolean matches(InetAddress hostAddr) {
        
        byte[] bytes = hostAddr.getAddress();
        
        // An IPv4 host (4 bytes) never matches an IPv6 network (16 bytes), and the reverse also
        // holds.
        if (bytes.length!=this.networkBytes.length) {
            return false;
        }
        
        // if IPv4 0.0.0.0 or IPv6 ::0 is given as allowed network then all hosts are acepted:
        
        if (Arrays.equals(this.networkBytes, new byte[]{0, 0, 0, 0}) || 
            Arrays.equals(this.networkBytes, new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0})) {
            // When the masked network bytes are all zero, every host of the same family matches,
            // whatever the prefix.
            return true;
        }
        
        // The host is masked with the same prefix, so only the network bits are compared.
        byte[] us = ByteArrays.maskToPrefix(bytes, this.prefixLength);
        
        return Arrays.equals(us, this.networkBytes);
        
    }
    
    /**
     * Returns address / prefix.
     * Does not really resolve...
     * @return 
     */
    @Override
    public String toString() {
        
        try {
            
            // getByAddress does no name lookup. It only throws for a byte array of illegal length.
            return InetAddress.getByAddress(this.networkBytes).getHostAddress() + "/" + this.prefixLength;
            
        } catch (UnknownHostException e) {
            
            Logger.error(e);
            
            return "networkAddrBytesMasked invalid: " + e.getMessage();
            
        }
        
    }
    
    /**
     * 
     * @param networkStr in CIDR form of <network>[/<prefix_len>], eg. 127.0.0.1/32
     * @return 
     */
    public static SubnetFilter parse(String networkStr) {
        
        // Null or empty input gives null rather than an exception.
        if (null == networkStr || networkStr.isEmpty()){
            return null;
        }
        
        // format is defined to be address/prefix_length or single address
        
        String[] parts = networkStr.trim().split("/");
        
        // one single address or one of network/prefix_length
        
        if (parts.length>2) {
            
            Logger.warn(networkStr+" cannot be added to the list of networks allowed to send requests "+
                "since it contains more than one '/'.");
            
            return null;
            
        }
        
        // parse address, 0.0.0.0 or ::0 means no restriction, all hosts allowed:
        
        InetAddress networkAddr = null;

        try {
            if (parts[0].equals("0.0.0.0")) {
                networkAddr = InetAddress.getByAddress(new byte[]{0, 0, 0, 0});
            } else if (parts[0].equals("::0")) {
                // IPv6
                networkAddr = InetAddress.getByAddress(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            } else {
                networkAddr = InetAddress.getByName(parts[0]);
            }
        } catch (UnknownHostException e) {
            
            Logger.error(e);
            Logger.warn(networkStr+" cannot be added to the list of networks allowed to send requests "+
                "since the IP address cannot be parsed: "+e);
            
        }
        
        // An address that cannot be parsed or resolved gives null.
        if (null==networkAddr) {
            return null;
        }
        
        // Stays -1 if the prefix cannot be parsed, so the check below rejects the input.
        int prefixLength = -1;

        // parse prefix length
        
        if (parts.length == 2) {
            try {
                prefixLength = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                Logger.error(e);
                Logger.warn(networkStr+" cannot be added to the list of networks allowed "+
                    "to send requests since the prefix length cannot be parsed: "+e);
            }
        } else {
            // No prefix length given, assume exact one IP address
            // shift left 3 since 2^3=8:
            prefixLength = networkAddr.getAddress().length << 3;
        }

        // A prefix of 0 or below is rejected. An upper bound is not checked here.
        if (prefixLength<1) return null;
        
        return new SubnetFilter(networkAddr, prefixLength);
    }

}
