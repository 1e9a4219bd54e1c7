/*
 * Holds one photo's metadata and image bytes, and runs the client side of the photo, comment,
 * vote, friend and user-search exchanges. Photo calls go through sendPhotoRequest, which builds a
 * URL on port 28080, submits it to ConnectionThread and polls for up to 90 seconds while
 * repainting. Other calls use Network.send and Network.receive. The static fetchers turn
 * ByteReader replies into Photo, ArmyView or Dispatcher objects. dispatchAction routes dialog
 * action codes to the praise, vote, comment, crush and reply handlers, then updates the local
 * counters and notifies dialogs through sendAction.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Photo
{
	public static boolean enabled = true;
	/**
	 * Sent with the byte count in uploadPhoto; setData replaces it.
	 */
	private byte type = 2;
	/**
	 * Review state read from the photo list reply; isUnderReview treats 0 as still pending.
	 */
	private byte status;
	private String creator;					// 创建者姓名
	private byte[] data;
	public Image image;
	public int photoIndex;
	/**
	 * Filled by fetchDetail; the vote and dispatchAction cases then bump them locally after a
	 * successful send.
	 */
	private int upCount, downCount, commentCount, replyCount;
	/**
	 * Bit 1 is set once the image bytes have been loaded, and refresh checks it to skip a second
	 * download.
	 */
	private int flags;
	
	public final boolean isUnderReview()
	{
		return (status == 0);
	}
	
	/**
	 * Sets or clears bit i through Util.setBit; the shown callers only set bit 1, the loaded-image
	 * mark.
	 */
	void updateFlags(boolean b, int i)
	{
		flags = Util.setBit(b, i, flags);
	}
	
	/**
	 * Replaces the type and raw bytes and decodes them into image straight away.
	 */
	public final void setData(byte t, byte[] d, boolean update)
	{
		type = t;
		data = d;
		loadImage();
	}
	
	private void loadImage()
	{
		image = Fonts.loadImage(data, null);
	}
	
	public final int getDataLength()
	{
		// Gives 0 for a photo whose bytes were never fetched, such as a list entry before refresh.
		return (data == null) ? 0 : data.length;
	}
	
	/**
	 * Name for display that accepts null: an empty string for no photo, a fixed under-review label
	 * while status is 0, and otherwise the creator read from the list reply.
	 */
	public static String getCreator(Photo p) {
		if(p == null) {
			return "";
		}
		
		if(p.isUnderReview()) {
			return "审核中";
		}
		
		return p.creator;
	}
	
	/**
	 * Reads data.length directly, so it needs a photo whose bytes are loaded.
	 */
	public final String describe() {
		// Size in K with one digit: 2600 bytes gives 2600/1024 = 2, then 2600%1024 = 552 and
		// 552*10/1024 = 5, so "2.5K".
		return "创建:" +creator +"    " +"大小:" +
				data.length/1024  +"." +data.length%1024*10/1024 +"K";

	}
	
	// 向照片服务器发送请求, 最多等待90秒
	private static ByteReader sendPhotoRequest(ByteReader request, byte[] photo)
	{
		// The player id and session go in the query string; the encoded request, when there is
		// one, is appended as D.
		String url = "http://" + Network.host + ":28080"
			+ "/photo?" + "P=" + GameState.getPlayerId()
			+ "&S=" + Network.session;

		String data = Network.encodeRequest(request, false);
		if(data != null)
			url += "&D=" + data;

		HttpRequest httpRequest = new HttpRequest(url);
		// Flag bit 2 is set only when there is a body to upload, and a null photo clears it.
		if(photo == null)
		{
			httpRequest.setFlag(false, 2);
		}
		else
		{
			httpRequest.body = photo;
			httpRequest.setFlag(true, 2);
		}

		// busy and requestStartTime are set before submit so the status display shows a pending
		// call; both exits below reset busy and statusText.
		Network.busy = true;
		Network.requestStartTime = System.currentTimeMillis();
		long timeout = Network.requestStartTime + 90000L;
		// submit returning false means the request was not taken, so the user gets a retry message
		// and the caller gets null.
		boolean success = ConnectionThread.submit(httpRequest);

		if(!success)
		{
			MessageBox.show("网络繁忙，请稍候重试!");
			Network.busy = false;
			Network.statusText = "请稍候...";
			return null;
		}

		// Polls every 50 ms, pumping Network and repainting, until the request reports flag bit 4
		// or 90 seconds have passed since the start.
		while(System.currentTimeMillis() < timeout)
		{
			Network.update();
			Network.refreshStatus();
			
			if(httpRequest.hasFlag(4))
			{
				break;
			}
			
			Game.instance.repaintNow();
			Util.sleep(50L);
		}

		Network.busy = false;
		Network.statusText = "请稍候...";

		// Only a 200 status returns the parsed response; every other status gives null.
		if(200 != httpRequest.statusCode)
		{
			return null;
		}

		return httpRequest.getResponse();
	}
	
	// 上传一张照片
	public final boolean uploadPhoto()
	{
		try
		{
			// There is nothing to send without bytes, for example a list entry that was never
			// refreshed.
			if(data == null)
				return false;
		
			// The request carries the type and byte count, while the bytes themselves travel as
			// the HTTP body.
			ByteReader requester = Network.createPhotoUpload(type, data.length);
			ByteReader result = sendPhotoRequest(requester, data);
			
			if(result == null)
				return false;
			
			// A negative first byte means failure and is followed by the server's message, which
			// is shown in a dialog.
			byte status = result.readByte();
			
			if(status < 0)
			{
				Dialog.showMessage(result.readString());
				return false;
			}
			
			Dialog.showMessage("照片上传成功！");			
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Sends the praise request for photoIndex and reads no reply; true only means Network.send
	 * returned true.
	 */
	private static boolean sendPraise(Photo photo)
	{
		if(photo == null)
		{
			return false;
		}

		try	
		{
			ByteReader requester = Network.createPraise(photo.photoIndex);
			if(!Network.send(requester))
			{
				return false;
			}
		}
		catch(Exception e)
		{
			return false;
		}
		
		return true;
	}
	
	// 获取某玩家照片的详细描述及照片列表
	public static Dispatcher fetchDetail(ArmyView player)
	{
		if(player == null)
			return null;
		
		// The dispatcher is built before any network call; if the send or the receive fails, null
		// is returned.
		Dispatcher info =  new Dispatcher(null);
		info.setTarget(player);
		
		ByteReader requester = Network.createPhotoDetail(player.getId());
		if(!Network.send(requester))
		{
			return null;
		}
		
		ByteReader answerer = Network.receive();
		if(answerer == null)
			return null;
		
		Photo photo = new Photo();
		// The counts arrive as shorts and are masked to 0..65535, so a raw -1 reads as 65535.
		photo.upCount = answerer.readShort() & 0xFFFF;
		photo.downCount = answerer.readShort() & 0xFFFF;
		photo.commentCount = answerer.readShort() & 0xFFFF;
		photo.replyCount = answerer.readShort() & 0xFFFF;
		
		info.setPhoto(photo);
		
		// A second request through the photo server fills content with the player's photos and
		// asks for the first photo's bytes too; content is null if that request fails.
		info.content = fetchComments(player,true);
		
		return info;
	}
	
	/**
	 * Lists the current player's photos without asking for image bytes.
	 */
	public static Vector loadPhotoList() {
		return fetchComments(GameState.currentPlayer,false);
	}
	
	// 发请求获取某玩家的照片列表
	private static final Vector fetchComments(ArmyView player,boolean withPhoto)
	{
		if(player == null)
			return null;
		
		try
		{
			ByteReader requester = Network.createPhotoList(player.getId(),withPhoto);
			ByteReader answerer = sendPhotoRequest(requester, null);
			
			if(answerer == null)
				return null;
			
			Vector photoList = new Vector();
			
			// The count is a signed byte, so at most 127 entries come back; zero or a negative
			// count gives an empty Vector.
			byte numComments = answerer.readByte();
			
			if(numComments > 0)
			{
				for(int i = 0; i < numComments; i ++)
				{	
					Photo photo = new Photo();
					photo.photoIndex = answerer.readInt();
					photo.status = answerer.readByte(); // 0表示审核中
					photo.creator = answerer.readString();
					photoList.addElement(photo);					
				}
				
				// Read only for a non-empty list, this says whether the first entry's bytes
				// follow; they are decoded and bit 1 is set, so refresh will not download them
				// again.
				if (answerer.readBoolean()) {
					Photo photo = (Photo) photoList.elementAt(0);
					photo.data = answerer.readBytes();
					photo.loadImage();
					photo.updateFlags(true,1);
				}
			}
			
			return photoList;
		
		}
		catch(Exception e)
		{
			return null;
		}		
	}
	
	// 刷新照片数据
	public static boolean refresh(Photo photo)
	{
		if(photo == null)
			return false;
		
		try
		{
			if (Util.hasBit(1,photo.flags)) {
				return true;	//已经刷新过直接返回,不再发送
			}
			
			ByteReader requester = Network.createPhotoData(photo.photoIndex);
			ByteReader answerer = sendPhotoRequest(requester, null);
			
			if(answerer == null)
				return false;
			
			// On a negative status the message is shown, nothing is stored and bit 1 stays clear,
			// so a later call tries again.
			byte status = answerer.readByte();
			
			if(status < 0)
			{
				Dialog.showMessage(answerer.readString());
				return false;
			}
			else
			{
				photo.data = answerer.readBytes();
				photo.loadImage();
				photo.updateFlags(true,1);
			}
		}
		catch(Exception e)
		{
			return false;
		}	
		
		return true;
	}
	
	/**
	 * Searches players by type and name for one page and returns {Vector of ArmyView with id and
	 * name, Integer page count}; it gives null on a send or receive failure, or on a negative page
	 * count, whose message is shown.
	 */
	public static Object[] fetchUsers(int type, String name, int start, int quantity)
	{
		ByteReader request = Network.createUserSearch(type, name, start, quantity);
		if(!Network.send(request))
			return null;
		
		ByteReader response = Network.receive();
		if(response == null)
			return null;

		byte numPages = response.readByte();
		if(numPages < 0)
		{
			Dialog.showMessage(response.readString());
			return null;
		}

		short numElements = response.readShort();
		Vector players = new Vector();
		
		for(int i = 0; i < numElements; i ++)
		{
			int id = response.readInt();
			String playerName = response.readString();
			
			ArmyView player = new ArmyView((byte) 3);
			player.setId(id);
			player.setName(playerName);
			
			players.addElement(player);
		}
		
		return new Object[] {players, new Integer(numPages)};
	}

	/**
	 * Runs a Camera dialog and copies its reply, an int id then a string, into the dispatcher
	 * before refreshing it; nothing changes when the dialog gives no reader.
	 */
	public static void fillDetail(Dispatcher info)
	{
		if(info == null)
			return;
		
		Camera camera = Camera.create();
		ByteReader reader = Camera.dispatch(camera);
		if(reader == null)
			return;

		info.resultId = reader.readInt();
		info.content = reader.readString();
		info.refresh();
	}
	
	/**
	 * True only when the device reports a camera and CameraFactory hands one out; each of the two
	 * failures shows its own message.
	 */
	public static boolean checkCameraAvailable()
	{
		if(Util.hasCamera())
		{
			Camera camera = CameraFactory.getCamera();

			if(camera != null)
			{
				return true;
			}

			Dialog.showMessage("摄像头初始化失败！");
			return false;
		}
		
		Dialog.showMessage("您的手机不支持拍照！");
		return false;
	}
	
	/**
	 * A picture from the camera (11245) uploaded into one's own album, whose photos are then read
	 * again; taken during a battle it waits, pending, for the battle's end (scene 53).
	 */
	public static void takePhoto(Dialog album) {
		byte[] picture = CameraFactory.takePicture();
		if (picture == null) {
			Dialog.showMessage("摄像头初始化失败！");
			return;
		}
		Photo photo = new Photo();
		photo.setData((byte) 2, picture, true);
		if (Game.currentBattle != null) {
			Game.pendingPhoto = photo;
			return;
		}
		// The album is reloaded only after a successful upload, and only when it is a dialog of
		// kind 86.
		if (photo.uploadPhoto() && album != null && album.kind() == 86) {
			Dialog.refreshPhotos(album, true);
		}
	}

	// 查看好友
	public static Object[] fetchFriends(ArmyView player, int start, int quantity)
	{
		if(player == null)
			return null;
		
		ByteReader requester = Network.createFriendList(player.getId(), start, quantity);
		ByteReader answerer = sendPhotoRequest(requester, null);
			
		if(answerer == null)
			return null;
			
		// Unlike fetchUsers, the page count is an int here; a negative value means an error with a
		// message to show.
		int totalPages = answerer.readInt();
		
		if(totalPages < 0)
		{
			Dialog.showMessage(answerer.readString());
			return null;
		}
		
		short numReturns = answerer.readShort();
		Vector friendList = new Vector();
			
		// Each entry is a name then a signature, and only those two are set on the new ArmyView.
		for(int i = 0; i < numReturns; i ++)
		{
			String name = answerer.readString();
			String signature = answerer.readString();
				
			ArmyView friend = new ArmyView((byte) 3);
			friend.setName(name);
			friend.setSignature(signature);
				
			friendList.addElement(friend);
		}
		
		// Same {Vector, Integer} shape as fetchUsers, so dispatch can treat both results alike.
		return new Object[] {friendList, new Integer(totalPages)};
	}
	
	/** Codes of the comment list: the page before and the page after. */
	public static final int PAGE_UP = 8304;
	public static final int PAGE_DOWN = 8305;

	/**
	 * Pages the comment list of the dialog's player: count comments from start, or the page
	 * before or after it, of the list type the dialog's mode is (Dialog.comments; 2 the player's
	 * friends, Dialog.openFriends). The page becomes the dispatcher's content, its position
	 * the page shown and its page count the dispatcher's listTotal.
	 */
	public static boolean dispatch(Dialog dialog, int code, int start, int count)
	{
		if (dialog == null)
			return false;
		Dispatcher info = dialog.getDispatcher();
		if (info == null || info.getTarget() == null)
			return false;
		// A page size of zero or less falls back to 10.
		if (count <= 0)
			count = 10;
		// Example with count 10: start 20 and PAGE_DOWN give 30; with listTotal 3 that is past the
		// last page (30 >= 30), so it becomes 20.
		int from = start;
		if (code == PAGE_UP)
			from = start - count;
		else if (code == PAGE_DOWN)
			from = start + count;
		// within the pages there are (listTotal, as the list last told it): past the last one stays on it
		if (from >= info.listTotal * count)
			from = (info.listTotal - 1) * count;
		// This also covers PAGE_UP from the first page and a listTotal of 0, where the clamp above
		// gives -count.
		if (from < 0)
			from = 0;
		// Mode 2 reads friends through the photo server; any other mode goes to fetchUsers as the
		// search type, with the target's name.
		Object[] page = dialog.getMode() == 2 ? fetchFriends(info.getTarget(), from, count)
				: fetchUsers(dialog.getMode(), info.getTarget().getName(), from, count);
		if (page == null)
			return false;
		info.content = page[0];
		info.listTotal = ((Integer) page[1]).intValue();
		info.setPosition(from, count);
		info.refresh();
		return true;
	}

	//评论详细照片内相互通讯处理
	public static boolean dispatchAction(Dialog src,int type, Photo photo, ArmyView user)
	{
		boolean status = false;
		switch(type) {
		// On success the photo is pushed into this dialog's dispatcher and its parent's, and both
		// get action 50; this case alone returns the send result, and every other path returns
		// true.
		case 11029:
			status = sendPraise(photo);
			if (status) {
				if (src != null) {
			 		Dispatcher info = src.getDispatcher();
			 		if (info != null) {
						info.updatePhoto(photo);
			 		}
			        src.sendAction(50);
			 		Dialog parentDialog = src.getParent();
			 		if (parentDialog != null) {
						if (parentDialog.getDispatcher() != null) {
							parentDialog.getDispatcher().updatePhoto(photo);
						}
			 			src.getParent().sendAction(50);
			 		}
				}
			}
			return status;
		case 11030:
			Dialog.openComments(user, photo, src);
			break;
		case 11031:
			vote(true, user, photo, src);
			break;
		case 11032:
			vote(false, user, photo, src);
			break;
		case 11033:
			if(user != null)
			{
				// The crush request is sent whatever the answer, with true only when the choice is
				// 10.
				byte choice = Dialog.confirm("暗恋",
					"是否告诉对方？",
					"是",
					"否",
					6);
				
				ByteReader reader = Network.createCrush(user.getId(), choice == 10);
				status = Network.send(reader);
		
				if(status)
				{
					// On success crushName records the user, the photo's commentCount grows by one
					// and the source dialog gets action 115.
					Comment player = GameState.currentPlayer;
					if(player != null)
					{
						player.crushName = user.getName();
					}
					
					
					if(photo != null) photo.commentCount++;
					if(src != null) {
						src.sendAction(115);
					}
				}
			}
			break;

		case 11034:
			if (user != null) {

				Camera commentInput = Camera.createInput(27, "输入", "评论内容", "", 50, 0);
				ByteReader reader;
				// When the input dialog gives no reader, nothing is sent.
				if ((reader = Camera.dispatch(commentInput)) == null)
					break;

				String content = reader.readString();
				status = Network.send(Network.createComment(user.getId(), content));
				
				if (status) {
					// A sent comment raises replyCount, not commentCount.
					if(photo != null) photo.replyCount++;
					if(src != null) {
						src.sendAction(115);
					}
				}
			}
			break;
		case 11035:
			Dialog.openReplies(user, src);
			break;
			
		default:
			return true;
		}
		return true;
	}

	/**
	 * Sends 1 for an up vote and 2 for a down vote; only after both the send and the receive
	 * succeed does it bump the local count and send action 115 to the source.
	 */
	private static void vote(boolean type, ArmyView player,Photo photo,Dialog source)
	{
		if(player == null)
			return;

		byte t;
		
		if(type)
		{
			t = 1;		// UPVOTE
		}
		else
		{
			t = 2;		// DOWNVOTE
		}
		
		ByteReader requester = Network.createVote(player.getId(), t);
		
		if(!Network.send(requester))
		{
			return;
		}
		
		ByteReader answerer = Network.receive();
		if(answerer == null)
		{
			return;
		}
		if(photo != null)
		{
			if(type)
			{
				photo.upCount ++;
			}
			else
			{
				photo.downCount ++;
			}
		}
		if(source != null)
		{
			source.sendAction(115);
		}
	}
	
	//图片详细描述
	public final int getUpCount() {
		return upCount;
	}
	
	public final int getDownCount() {
		return downCount;
	}

	public final int getCommentCount() {
		return commentCount;
	}

	public final int getReplyCount() {
		return replyCount;
	}
}
