/*
 * Fetches a list of server entries and runs the action each one carries. fetchItems returns a
 * holder whose only filled field is the entry vector. In performAction, each entry's type chooses
 * between a form round trip, a message followed by a request, or a fixed notice.
 */
package unnamed;

import java.util.Vector;

// 服务器下发的条目列表及各条目对应的动作
public final class NewsItem {
	private int itemId;
	private String title;
	private String link;
	private String summary;
	private byte type = 1; 
	private String target;

	private Vector items;

	private NewsItem() {

	}

	public static NewsItem fetchItems()
	{
		// Returns null when the request cannot be sent or no reply arrives.
		if(Network.send(Network.newsRequest())) {
			DataStream ds=Network.receive();
			if(ds!=null)
			{
				NewsItem item=new NewsItem();
				item.items = new Vector();
				int i, count;
				NewsItem newsEntry;
				// Fields must be read in the server's order; the int after the id is skipped, and
				// the target string is present only for type 2.
				count = ds.readByte();
				for (i = 0; i < count; i++) 
				{
					newsEntry = new NewsItem();
					newsEntry.type = ds.readByte();
					newsEntry.itemId = ds.readInt();
					ds.readInt();
					newsEntry.title = ds.readString();
					newsEntry.link = ds.readString();
					newsEntry.summary = ds.readString();
					if (newsEntry.type == 2) {
						newsEntry.target = ds.readString();
					}

					item.items.addElement(newsEntry);
				}
				return item;
			}
		}
		return null;
	}

	
	public final boolean performAction()
	{
		switch (this.type) 
		{
		case 1: 
		{
			// Type 1 shows a form; a null result ends the action with false, otherwise its two
			// strings go into the action request.
			Camera newsForm = Camera.newsForm(this.title, this.summary);
			DataStream ds = Camera.dispatch(newsForm);
			if(ds==null)
				return false;
			String param=ds.readString();
			String friendVipID=ds.readString();
			ds=Network.newsActionRequest(this.itemId, param, friendVipID);
			if(!Network.send(ds))
				return false;
			ds=Network.receive();
			if(ds==null)
				return false;
			String message=ds.readString();
			Dialog.showMessage(message);
			// what the news gave (money, items) is read with the bag again
			SkillList.refreshSkills(GameState.currentPlayer, 1);
			return true;
		}
	

	case 2:
	{
		// Type 2 shows target before the request; a failed send or receive returns false.
		Dialog.showMessage(this.target);
		DataStream ds = Network.newsItemRequest(this.itemId);
		if(!Network.send(ds))
			return false;
		ds=Network.receive();
		if(ds==null)
			return false;
		String message=ds.readString();
		MessageBox.show(message);
		SkillList.refreshSkills(GameState.currentPlayer, 1);
		return true;
	}
	
	case 3:
		Dialog.showMessage("\u529f\u80fd\u5c1a\u5728\u5f00\u53d1\u4e2d\uff01");
		break;

	}
	// Type 3 and unknown types return true without any network call.
	return true;
}

	public final Vector getItems() {
		return this.items;
	}
	
	public final String getTitle()
	{
		return this.title;
	}
	
	public final String getLink()
	{
		return this.link;
	}
}
