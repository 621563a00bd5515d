// Stand-in for Citizens' SkinTrait: the stand-in renders nothing, so it only holds the skin's name.
package net.citizensnpcs.trait;

public class SkinTrait {
    private String skinName;
    private boolean update;

    public void setSkinName(String name) { skinName = name; }
    public void setShouldUpdateSkins(boolean value) { update = value; }
}
