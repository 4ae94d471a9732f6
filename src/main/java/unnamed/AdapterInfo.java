package unnamed;

/** A supported USB Wi-Fi adapter model; id is (vendor id << 16) | product id. */
public final class AdapterInfo {
    public final long id;
    public final int vendorId;
    public final int productId;
    public final String chip;

    public AdapterInfo(int vendorId, int productId, String chip) {
        this.id = ((long) vendorId << 16) | productId;
        this.vendorId = vendorId;
        this.productId = productId;
        this.chip = chip;
    }
}
