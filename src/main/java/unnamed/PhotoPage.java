/*
 * Holds one page of ranked players parsed from a server reply, with lookups over that list and a
 * static builder for a menu that depends on officer rights. parse reads a count, the page number,
 * then each entry's id, name, rank, gender, level, gold, score, value and power into Comment
 * objects stored in photos; the lookups read them back as ArmyView.
 */
package unnamed;

import java.util.Vector;

public final class PhotoPage
{
	public Vector photos;
	public byte pageNo, kind, flags;
	public ArmyView owner;
	/** The corps' place in its army; -1 once it was moved out. */
	public int position;
	
	public final void setFlags(int index, boolean value)
	{
		// Util.setBit works on int, so only indices 0 to 7 survive the cast back to byte.
		flags = (byte) Util.setBit(value, index, flags);
	}
	
	public static PhotoPage parse(ByteReader reader)
	{
		PhotoPage page = new PhotoPage();
		page.photos = new Vector();
		
		// The count is a signed byte; zero or a negative value leaves photos empty.
		byte numPlayers = reader.readByte();
		page.pageNo = reader.readByte();
		
		for(int i = 0; i < numPlayers; i ++)
		{
			Comment player = new Comment();
			player.setId(reader.readInt());
			player.setName(reader.readString());
			player.setRank(reader.readByte());
			player.setGender(reader.readByte());
			player.setLevel(reader.readInt());
			player.setGold(reader.readInt());
			player.setScore(reader.readInt());
			player.value = reader.readInt();
			player.power = reader.readInt();
			
			page.photos.addElement(player);
		}
		
		return page;
	}
	
	// 列表中是否有自己
	public final boolean containsOwnPhoto()
	{
		if(photos == null || photos.isEmpty())
		{
			return false;
		}

		// Scans every entry, skipping nulls, for the logged-in player's id.
		for(int i = 0; i < photos.size(); i ++)
		{
			ArmyView player = (ArmyView) photos.elementAt(i);
			
			if(player == null)
			{
				continue;
			}

			if(player.getId() == GameState.getPlayerId())	
			{
				return true;
			}
		}

		return false;
	}
	
	/**
	 * Gives the id of the first non-null entry, or -1 for an empty or all-null list.
	 */
	public final int getFirstUserId()
	{
		if(photos == null || photos.isEmpty())
		{
			return -1;
		}

		for(int i = 0; i < photos.size(); i ++)
		{
			ArmyView player = (ArmyView) photos.elementAt(i);
			
			if(player == null)
			{
				continue;
			}

			return player.getId();
		}

		return -1;
	}
	
	/**
	 * Unlike getFirstUserId, this looks only at element 0, so a null first entry gives the
	 * fallback name even when later entries exist.
	 */
	public final String getFirstUserName()
	{
		ArmyView player = null;
		
		if((photos == null) || (photos.isEmpty() == true))
		{
			player = null;
		}
		else
		{
			player = (ArmyView) photos.elementAt(0);
		}
		
		if(player != null)
		{
			return player.getName();
		}
		
		return "(未知)";
	}
	
	/**
	 * Counts non-null entries, which can be fewer than photos.size().
	 */
	public final int countItems()
	{
		int count = 0;
		
		if((photos == null) || (photos.isEmpty() == true))
		{
			return 0;
		}
		
		for(int i = 0; i < photos.size(); i ++)
		{
			Object block = photos.elementAt(i);
			
			if(block != null)
			{
				count ++;
			}
		}
		
		return count;
	}
	
	/**
	 * For type 13111 or 13112, officers get two management entries plus 30051, and others get a
	 * null placeholder plus 30051; other types add nothing.
	 */
	public static void buildMenu(PhotoPage page, Vector captions, Vector commands, int type, boolean clean)
	{
		if(page == null)
		{
			return;
		}
		
		boolean isManager = WarSession.isOfficer(GameState.currentPlayer);
		
		if(type == 13111)
		{
			if(isManager)
			{
				Util.addOption(captions, GameStrings.getText(154), commands, 30062);
				Util.addOption(captions, GameStrings.getText(156), commands, 30064);
				
				Util.addOption(captions, GameStrings.getText(79), commands, 30051);
			}
			else
			{
				Util.addOption(captions, null, commands, -1);
				
				Util.addOption(captions, GameStrings.getText(79), commands, 30051);				
			}		
		}
		else if(type == 13112)
		{
			if(isManager)
			{
				Util.addOption(captions, GameStrings.getText(155), commands, 30063);
				Util.addOption(captions, GameStrings.getText(156), commands, 30064);

				Util.addOption(captions, GameStrings.getText(79), commands, 30051);
			}
			else
			{
				Util.addOption(captions, null, commands, -1);
				
				Util.addOption(captions, GameStrings.getText(79), commands, 30051);
			}
		}		

		// 去掉空的菜单项
		if(clean)
		{
			// Walks backwards so a removal does not shift entries not yet checked, and removes
			// from both vectors to keep them aligned.
			for(int i = captions.size() - 1; i >= 0; i --)
			{
				if(captions.elementAt(i) == null)
				{
					captions.removeElementAt(i);
					commands.removeElementAt(i);
				}
			}
		}
	}
}
