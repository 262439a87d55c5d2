/*
 * Holds a fixed pairing of a fill string and a border size. Instances compare and hash by value,
 * and render as text with each char of the string shown in hex.
 */
package biz.c24.io.api.data;

import biz.c24.C24Cloneable;

public class AlignToBorder implements C24Cloneable
{
	private String character;
	private int border;
	
	/**
	 * Create a new AlignToBorder
	 */
	public AlignToBorder(String character, int border)
	{
		this.character = character;
		this.border = border;
	}
	
	public final String getCharacter()
	{
		return character;
	}
	
	public final int getBorder()
	{
		return border;
	}

	public Object clone()
	{
		return new AlignToBorder(character, border);
	}
	
	public boolean equals(Object obj)
	{
		if(obj == this) return true;
		if(obj instanceof AlignToBorder == false) return false;
		AlignToBorder p = (AlignToBorder)obj;
		
		// Two instances are equal only when their borders match and both strings are null or both
		// are equal.
		if(border == p.border)
		{
			if(character == null) return p.character == null;
			return p.character != null && character.equals(p.character);
		}
		return false;
	}

  public int hashCode() {
    int result = border;
    // A null string adds nothing, so a null-string instance with border 4 hashes to 4.
    if (null != character) {
      result = result + 31 * character.hashCode();
    }
    return result;
  }
	
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		result.append("Aligned to ").append(border).append(" bytes by '0x");
		// Each char is written as unpadded hex with no separator, so "ab" gives 0x6162, "\n" gives
		// 0xa, and a null string gives just 0x.
		for(int i = 0; character != null && i < character.length(); i++)
		{
			result.append(Integer.toHexString(character.charAt(i)));
		}
		result.append('\'');
		return result.toString();
	}
}
