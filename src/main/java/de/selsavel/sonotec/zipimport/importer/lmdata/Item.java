/*
 * Describes one data item from the data description: its name, channel, type and subtype, sampling
 * details and the Blocks it owns. getFullType joins type and subtype into one key, and
 * getOptionalType uses that key, then the item name, to look up an ItemType.
 */
package de.selsavel.sonotec.zipimport.importer.lmdata;

import de.selsavel.sonotec.zipimport.ItemType;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

public class Item {
    private String name;
    private String channel;
    private String type;
    private String subType;
    private String sampleType;
    private double sampleTime;
    private int sampleDimension;

    private List<Block> blocks;

    /**
     * Strings and the block list must be non-null; sampleTime and sampleDimension are not
     * range-checked. The list is stored by reference, so later changes to it show through
     * listBlocks.
     */
    public Item(String name, String channel, String type, String subType, String sampleType, double sampleTime,
            int sampleDimension, List<Block> blocks) {

        Objects.requireNonNull(name);
        Objects.requireNonNull(channel);
        Objects.requireNonNull(type);
        Objects.requireNonNull(subType);
        Objects.requireNonNull(sampleType);
        Objects.requireNonNull(blocks);

        this.name = name;
        this.channel = channel;
        this.type = type;
        this.subType = subType;
        this.sampleType = sampleType;
        this.sampleTime = sampleTime;
        this.sampleDimension = sampleDimension;
        this.blocks = blocks;
    }

    public String getName() {
        return name;
    }

    public String getChannel() {
        return channel;
    }

    public String getType() {
        return type;
    }

    /**
     * Lookup order matters: the combined key wins, and the name is tried only if it finds nothing.
     * For type "a" and subType "b", "a/b" is tried first, then the item name; empty Optional if
     * neither matches.
     */
    public Optional<ItemType> getOptionalType() {
        Optional<ItemType> itemTypeOpt = ItemType.byKey(getFullType());

        if (!itemTypeOpt.isPresent()) {
            itemTypeOpt = ItemType.byKey(getName());
        }

        return itemTypeOpt;
    }

    public String getFullType() {
        // The constructor already rejects null, so in practice only an empty subType selects the
        // bare type: type "x" with subType "" gives "x", with subType "y" gives "x/y".
        if (this.subType == null || this.subType.isEmpty()) {
            return this.type;
        } else {
            return String.format("%s/%s", this.type, this.subType);
        }
    }

    public String getSubType() {
        return subType;
    }

    public String getSampleType() {
        return sampleType;
    }

    public double getSampleTime() {
        return sampleTime;
    }

    public int getSampleDimension() {
        return sampleDimension;
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public List<Block> listBlocks() {
        return blocks;
    }
}
