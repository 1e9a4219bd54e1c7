/*
 * Represents one mail in the player's mail box and carries out the actions on it. readMailList
 * parses the list reply into headers (readHeader), groups them by the flag values of CATEGORIES,
 * counts the unread ones and stores the result in the static mailBox and mails. readDetail later
 * fills the same object in place with its text, money, fees and items. handleAction turns a
 * command code into a view, extract, send, delete, return or chat action, and extractPage repeats
 * detail fetch and extraction over a whole page. The flags value chooses the header wording and
 * the extraction path, while the state bit marks a mail as removed.
 */
package unnamed;

import java.util.Vector;

public final class MailMessage {

	/**
	 * Line shown for the mail in a list. It is either text sent by the server or the result of
	 * buildHeader, as chosen in readHeader and readDetail.
	 */
	public String displayText;
	public long mailId;
	// 消息成员
	public byte sendMode;
	private String playerName;
	private String message;
	/**
	 * Types 1 to 3 are unread and markAsRead maps them to 4 to 6. The pairs (1,4), (2,5) and (3,6)
	 * share their wording in buildHeader.
	 */
	private byte mailType;

	/**
	 * Only filled on the box object built by readMailList: counters[c] is the number of unread
	 * headers in category index c, for c below 5.
	 */
	public int[] counters = new int[5];
	public int goldAmount;
	public int silverAmount;
	public int copperAmount;
	/**
	 * Fees the recipient pays to take the attachments. Any positive fee makes extractAttachments
	 * ask for confirmation and makes hasFreeContent return false.
	 */
	public int goldFee;
	public int silverFee;
	public int copperFee;

	public Equipment attachments[];
	/**
	 * Items still waiting to be taken, read by readDetail. extractAttachments takes the first
	 * non-null one when the caller gives no item.
	 */
	public Equipment pendingItems[];

	// 存储属性
	private int flags;
	/**
	 * Holds the removed mark that setFlag sets and hasState tests. It is kept apart from flags,
	 * which come from the server.
	 */
	private int state;

	// 查询标志
	public final boolean hasFlag(final int flag) {
		// True when any bit of the mask is set, e.g. flags 0x12 with mask 2 gives true.
		if ((flags & flag) != 0) {
			return true;
		}
		return false;
	}

	private void setFlag(final boolean flag, final int mask) {
		state = Util.setBit(true, 1, state);
	}

	public final boolean hasState(final int state) {
		return Util.hasBit(1, this.state);
	}

	// 设置指定位置的附件
	public final boolean attachAt(final Equipment equipment, final int slot) {
		// Created on first use with three slots, so a draft can attach to slots 0 to 2. An array
		// that came from readDetail keeps its own length.
		if (attachments == null) {
			attachments = new Equipment[3];
		}
		// An out-of-range slot leaves the array untouched and returns false.
		if (slot >= 0 && slot < attachments.length) {
			attachments[slot] = equipment;
			return true;
		}
		return false;
	}

	// 查找附件
	public final int indexOfAttachment(final Equipment finder) {
		// A match needs both the same itemId and the same slot, so two copies of one item in
		// different slots are told apart. Returns -1 for null input, no attachments or no match.
		if (finder == null)
			return -1;

		if (attachments == null)
			return -1;

		for (int i = 0; i < attachments.length; ++i) {
			if (attachments[i] == null)
				continue;

			if (attachments[i].itemId == finder.itemId) {
				if (attachments[i].slot == finder.slot) {
					return i;
				}
			}
		}
		return -1;
	}

	// 判断有无物品或货币
	public final boolean hasAttachments() {
		if (attachments != null && attachments.length >= 0) {
			for (int i = 0; i < attachments.length; i++) {
				if (attachments[i] != null)
					return true;
			}
		}

		// Any non-null item, or any positive amount or fee, counts as content; zero or negative
		// values do not.
		if (goldAmount > 0 || silverAmount > 0 || copperAmount > 0
				|| goldFee > 0 || silverFee > 0 || copperFee > 0)
			return true;

		return false;
	}

	private boolean hasPendingItems() {
		if (pendingItems != null && pendingItems.length >= 0) {
			for (int i = 0; i < pendingItems.length; i++) {
				if (pendingItems[i] != null)
					return true;
			}
		}
		return false;
	}

	// 邮件内容文本 --> 礼包信息
	public final String describe() {
		// Builds the message text first, then a line that PriceInfo builds from silver, copper,
		// gold and the attachment items. Fees are not shown here.
		final StringBuffer sb = new StringBuffer();

		sb.append(PriceInfo.formatText(message));
		sb.append("\n");

		// 处理货币
		final PriceInfo priceInfo = new PriceInfo((short) -1);
		priceInfo.silver = silverAmount;
		priceInfo.copper = copperAmount;

		priceInfo.items = attachments;
		sb.append(priceInfo.formatPrice(false, goldAmount));

		return sb.toString();
	}

	private String buildHeader() {
		final StringBuffer buffer = new StringBuffer();

		// Flag 1 is tested before flag 64, so a header with both reads as sent by the player. For
		// example, name "A" with type 3 gives "发给[A]的交易邮件".
		if (hasFlag(1)) {
			String template;
			template = "发给[" + playerName + "]" + "的";
			buffer.append(template);
		} else if (hasFlag(64)) {
			buffer.append("[" + playerName + "]" + "退回");
		} else {
			buffer.append("[" + playerName + "]" + "发给");
		}

		// 显示邮件类型
		switch (mailType) {
		case 1:
		case 4:
			buffer.append("邮件");
			break;

		case 2:
		case 5:
			buffer.append("邮件");
			break;

		case 3:
		case 6:
			buffer.append("交易邮件");
			break;

		// Types outside 1 to 6 still get a header, marked as unknown.
		default:
			buffer.append("未知邮件!");
		}
		return buffer.toString();
	}

	// 邮件状态文本 --> (新)[已读][已删除]
	public final String getStatusText() {
		// The removed mark is checked before the type, so a removed mail shows 已删除 whatever its
		// read state. Types outside 1 to 6 give an empty string.
		if (hasState(1)) {
			return "[已删除]";
		}

		switch (mailType) {
		case 1:
			return "(新)";

		case 2:
			return "(新)";

		case 3:
			return "(新)";

		case 4:
			return "[已读]";

		case 5:
			return "[已读]";

		case 6:
			return "[已读]";
		}
		return "";
	}

	/** A mail not yet read (types 1 to 3, shown as (新)): its category counts it. */
	public final boolean isUnread() {
		return mailType >= 1 && mailType <= 3;
	}

	// 未读 --> 已读
	public final void markAsRead() {
		// 各类邮件转换为响应的已读邮件
		switch (mailType) {
		// Each unread type maps to its read type by adding 3. Types 4 to 6 and unknown types are
		// left unchanged, so repeating the call changes nothing.
		case 1:
			mailType = 4;
			break;

		case 2:
			mailType = 5;
			break;

		case 3:
			mailType = 6;
			break;
		}
	}

	/**
	 * Fills an existing header in place from the detail reply, in a fixed field order: type int, a
	 * byte, removed boolean, message, sender, three amounts, three fees, two byte-counted item
	 * lists, then an optional display line. Each read must match the stream order, or every later
	 * field shifts.
	 */
	public static MailMessage readDetail(final DataStream input,
			final MailMessage message) {
		@SuppressWarnings("unused")
		final int mailType = input.readInt();
		// For a mail sent by the player (flag 1), the byte is read only to stay aligned with the
		// stream, and flags is reset to exactly 1, which drops any other bits.
		if (message.hasFlag(1)) {
			@SuppressWarnings("unused")
			final byte serverType = input.readByte();
			message.flags = 1;
		} else {
			message.flags = input.readByte();
		}

		// 是否已删除
		final boolean useCustomText = input.readBoolean();
		// A true value sets the removed mark, so extractPage skips a mail the server reports as
		// removed.
		if (useCustomText) {
			message.setFlag(true, 1);
		}

		message.message = input.readString();

		@SuppressWarnings("unused")
		final String sender = input.readString();

		// 货币处理
		message.goldAmount = input.readInt();
		message.silverAmount = input.readInt();
		message.copperAmount = input.readInt();

		// 手续费
		message.goldFee = input.readInt();
		message.silverFee = input.readInt();
		message.copperFee = input.readInt();

		// 交易物品
		int count = input.readByte();
		// A count of zero or less leaves any earlier attachments array as it was.
		if (count > 0) {
			message.attachments = new Equipment[count];
			for (int i = 0; i < count; ++i) {
				message.attachments[i] = Equipment.read(input);
			}
		}

		// 待提取的物品
		count = input.readByte();
		if (count > 0) {
			message.pendingItems = new Equipment[count];
			for (int i = 0; i < count; ++i) {
				message.pendingItems[i] = Equipment.read(input);
			}
		}

		// 显示文本行
		if (message.flags == 8
				|| message.flags == 2) {
			// Only flags of exactly 8 or 2 read their own display line from the stream. Any other
			// value rebuilds the line with buildHeader, using flags as set above.
			message.displayText = input.readString();
		} else {
			message.displayText = message.buildHeader();
		}
		return message;
	}

	/**
	 * Reads one list entry: a long id, a name, a type byte, then a boolean that chooses between a
	 * server-supplied line and buildHeader. Flags is stored first because buildHeader depends on
	 * it.
	 */
	public static MailMessage readHeader(final DataStream input, int flags) {
		final MailMessage message = new MailMessage();
		// 预置标志
		message.flags = flags;

		// 存储邮件id
		message.mailId = input.readLong();

		// 存储用户名
		message.playerName = input.readString();

		// 邮件类型
		message.mailType = input.readByte();

		// 是否使用自定义消息
		flags = (input.readBoolean() ? 1 : 0);
		if (flags == 1) {
			message.displayText = input.readString();
		} else {
			message.displayText = message.buildHeader();
		}
		return message;
	}

	/** The category of the box the header was listed in (a value of CATEGORIES). */
	public int category;

	/** The categories of the mail box, by the flags their headers carry, and their counters. */
	public static final int[] CATEGORIES = { 32, 8, 4, 0x12, 0xc0, 0x01 };

	/** The mail box: its counters count the unread mail of the first five categories. */
	public static MailMessage mailBox = new MailMessage();

	/** Every header of the mail box, newest first. */
	public static Vector mails = new Vector();

	/**
	 * The mail list reply: per category of CATEGORIES, a short count and that many headers
	 * (readHeader, with the category as their flags). The unread ones (types 1 to 3) are counted,
	 * and unread mail puts the new-mail mark on the player.
	 */
	public static MailMessage readMailList(final DataStream input) {
		// Builds a new box and list and swaps them into the statics only after every category is
		// read. An exception while reading therefore leaves the previous mailBox and mails in
		// place.
		final MailMessage box = new MailMessage();
		final Vector list = new Vector();
		int unread = 0;
		for (int c = 0; c < CATEGORIES.length; c++) {
			final int n = input.readShort();
			for (int i = 0; i < n; i++) {
				final MailMessage mail = readHeader(input, CATEGORIES[c]);
				mail.category = CATEGORIES[c];
				list.addElement(mail);
				// CATEGORIES has six entries but counters has five, so unread mail of the last
				// category (0x01) is listed but not counted. For example, two unread headers under
				// 8 raise counters[1] to 2.
				if (mail.isUnread() && c < box.counters.length) {
					box.counters[c]++;
					unread++;
				}
			}
		}
		mailBox = box;
		mails = list;
		// The new-mail mark is only ever set here, never cleared, and only when the counted total
		// is positive.
		if (unread > 0) {
			SessionState.set(GameState.currentPlayer, SessionState.NEW_MAIL);
		}
		return box;
	}

	/** The headers of one category (a flag value of CATEGORIES). */
	public static Vector listFor(final int category) {
		// Matches the exact category value rather than its bits, and keeps the order of mails.
		final Vector list = new Vector();
		for (int i = 0; i < mails.size(); i++) {
			final MailMessage mail = (MailMessage) mails.elementAt(i);
			if (mail.category == category) {
				list.addElement(mail);
			}
		}
		return list;
	}

	// 确认转移物品及货币
	private static void applyAttachments(final Comment player,
			final MailMessage mail) {
		// 验证各参数
		if (player == null)
			return;
		if (mail == null)
			return;

		// 转移货币
		if (mail.goldAmount > 0) {
			player.addCurrency(11, -(mail.goldAmount));
		}
		if (mail.silverAmount > 0) {
			player.addCurrency(12, -(mail.silverAmount));
		}
		if (mail.copperAmount > 0) {
			player.addCurrency(13, -(mail.copperAmount));
		}

		// 转移物品
		SkillList skillList;
		Equipment items[];
		if ((skillList = player.skills) == null) {
			return;
		}
		if ((items = mail.attachments) != null && items.length > 0) {
			Equipment item = null;
			for (int i = 0; i < items.length; i++) {
				if ((item = items[i]) != null) {
					skillList.add(item.itemId, -(int) item.count);
				}
			}
		}

	}

	// 提取附加物品,物品参数Equipment为附件信息
	private static boolean extractAttachments(final MailMessage mail,
			Equipment whichItem) {
		// Returns true when the server accepts the take, or when a flag-8 mail is already removed.
		// Returns false on cancel, missing funds or a network failure.
		if (mail == null)
			return false;
		// Mails with flag 64 or 128 skip the fee confirmation entirely.
		if (!mail.hasFlag(64)
				&& !mail.hasFlag(128)) {
			// 确认提取邮件标志
			boolean confirmed = false;
			final StringBuffer buffer = new StringBuffer();

			final MailMessage m = mail;
			{
				// 确认窗口消息(邮件)
				if (m.goldFee > 0 || m.silverFee > 0 || m.copperFee > 0) {
					// 显示扣费
					String content = "";
					String colorText;

					// 收费信息
					if (m.goldFee > 0) {
						colorText = "黄金 -" + m.goldFee;
						content += ColorText.colorize(colorText, 0xff0000)
								+ " ";
					}
					if (m.silverFee > 0) {
						colorText = "金叶 -" + m.silverFee;
						content += ColorText.colorize(colorText, 0xff0000)
								+ " ";
					}
					if (m.copperFee > 0) {
						colorText = "铜币 -" + m.copperFee;
						content += ColorText.colorize(colorText, 0xff0000)
								+ " ";
					}

					// 显示收费内容
					if (!Util.isEmpty(content)) {
						buffer.append("付费：" + content + "\n");
					}

					// 赠送信息
					content = "";
					if (m.goldAmount > 0) {
						content += "黄金 +" + m.goldAmount + " ";
					}
					if (m.silverAmount > 0) {
						content += "金叶 +" + m.silverAmount + " ";
					}
					if (m.copperAmount > 0) {
						content += "铜币 +" + m.copperAmount + " ";
					}

					// 显示赠送内容
					if (!Util.isEmpty(content)) {
						buffer.append("赠送：" + content + "\n");
					}

					// 总计显示
					int actual;
					String changes = "";
					// Net change per currency. Gold 5 with fee 20 gives -15 in red; gold 20 with
					// fee 5 gives +15 in the gain colour; zero is left out.
					actual = m.goldAmount - m.goldFee;
					if (actual != 0) {
						final boolean negative = actual < 0;
						colorText = "黄金"
								+ (negative ? (" " + actual) : (" +" + actual))
								+ " ";
						changes += ColorText.colorize(colorText, negative ? 0xff0000
								: 0xfada89);
					}
					if ((actual = m.silverAmount - m.silverFee) != 0) {
						final boolean negative = actual < 0;
						colorText = "金叶"
								+ (negative ? (" " + actual) : (" +" + actual))
								+ " ";
						changes += ColorText.colorize(colorText, (negative ? 0xff0000
								: 0xfada89));
					}
					if ((actual = m.copperAmount - m.copperFee) != 0) {
						final boolean negative = actual < 0;
						colorText = "铜币"
								+ (negative ? (" " + actual) : (" +" + actual))
								+ " ";
						changes += ColorText.colorize(colorText, (negative ? 0xff0000
								: 0xfada89));
					}

					// 显示总计内容
					if (!Util.isEmpty(changes)) {
						buffer.append("总计：" + changes + "\n");
					}

					// 确认收费
					confirmed = true;

				}
			}
			// 对邮件确认窗口
			if (confirmed) {
				final byte answer = Dialog
						.confirm("提取附件", "收取该邮件需要付费\n"
								+ buffer.toString() + "是否继续？",
								6);
				// An answer of 20 is handled as cancel, here and in the send confirmation.
				if (answer == 20) {
					return false;
				}
				// 判断能否支付
				final int gold = mail.goldFee;
				final int silver = mail.silverFee;
				final int copper = mail.copperFee;
				// Checks only whether the player can pay the fees, before anything is sent.
				if (!ArmyView.hasCurrency(gold, silver, copper, false)) {
					return false;
				}
			}
		}

		// A passed item is used only while the mail still has pending items. Otherwise whichItem
		// is cleared and the slot falls back to 0.
		if (mail.hasPendingItems()) {
			if (whichItem == null) {
				// 扫面物品直到找到为止
				for (int i = 0;;) {
					if (i >= mail.pendingItems.length)
						break;
					if (mail.pendingItems[i] != null) {
						whichItem = mail.pendingItems[i];
						break;
					}
					++i;
					continue;
				}
			}
		} else {
			whichItem = null;
		}

		// 确认已选择的物品
		int slot = whichItem == null ? 0 : whichItem.slot;
		// 禁止提取已删除邮件
		if (mail.hasFlag(8)
				&& mail.hasState(1)) {
			// A removed mail under flag 8 is reported as done without contacting the server.
			return true;
		}
		final DataStream received = Network.takeAttachments(mail, slot);
		if (Network.send(received)) {
			final DataStream takeReply = Network.receive();
			if (takeReply == null) {
				return false;
			}
			Dialog.show("提取附件", takeReply.readTitle() + takeReply.readText());
			// After a successful take the mail gets the removed mark, so page extraction skips it.
			mail.setFlag(true, 1);
			// 重新读取背包、金钱及邮件列表
			SkillList.refreshSkills(GameState.currentPlayer, 1);
			Dialog.reloadMail();

			// 播放获得奖励效果
			Dialog.notifyRefresh(0x2c, 0x6f);
			return true;
		}
		return false;
	}

	// 执行各个动作消息
	public static boolean handleAction(final Dialog parent,
			final MailMessage mail, final Equipment attachment,
			final int command) {
		// Returns true only for a successful extract, send, delete, return or chat. parent is
		// refreshed only in those cases, and unknown command codes do nothing.
		if (parent == null) {
			return false;
		}
		if (mail == null) {
			return false;
		}

		boolean success = false;
		// 提交指令
		switch (command) {
		case 910: { // 查看附件
			if (attachment == null) {
				break;
			}
			// Items with detail open in a Pet panel loaded with the mail id and item id. Other
			// items open directly from the mail.
			if (attachment.hasDetail()) {
				final Pet panel = new Pet(null);
				panel.dataRecord = attachment;
				if (Pet.tryLoadWith(panel, 3, new Object[] {
						new Long(mail.mailId), new Short(attachment.itemId) })) {
					Dialog.showPet(panel, parent);
				}
				break;
			}
			attachment.openFromMail(mail);
			break;
		}

		case 11083: // 提取邮件
			success = extractAttachments(mail, attachment);
			break;

		case 11085: // 发送邮件
			final MailMessage m = mail;
			if (mail != null) {
				final String recipientName = m.playerName;
				// When sending, playerName holds the recipient typed by the user.
				if (Util.isEmpty(recipientName)) {
					Dialog.showMessage("收件人不能为空!");
					break;
				}
				boolean cancelled = false;
				String msg = "";

				// 列出附件及赠送内容
				StringBuffer content = new StringBuffer();
				if (m.attachments != null && m.attachments.length >= 0) {
					for (int i = 0; i < m.attachments.length; i++) {
						if (m.attachments[i] == null) {
							continue;
						}
						content.append("附件: "
								+ m.attachments[i].displayName(true) + "\n");
					}
				}
				if (m.goldAmount > 0) {
					msg = ColorText.colorize("赠送: 黄金" + m.goldAmount,
							0xffff00);
					content.append(msg + "\n");
				}
				if (m.silverAmount > 0) {
					msg = ColorText.colorize("赠送: 金叶" + m.silverAmount,
							0xffff00);
					content.append(msg + "\n");
				}
				if (m.copperAmount > 0) {
					msg = ColorText.colorize("赠送: 铜币" + m.copperAmount,
							0xffff00);
					content.append(msg + "\n");
				}
				// Asks only when something is given away with no fee at all. A mail with no items
				// or money is sent without asking.
				if (!Util.isEmpty(content.toString())) {
					// 含有物品或者货币
					if (m.goldFee <= 0 && m.silverFee <= 0 && m.copperFee <= 0) {
						// 但没有设置收取费用, 确认
						msg = content.toString()
								+ ColorText.colorize("但没有填写收取费用",
										0xff0000)
								+ "，是否继续发送？";
						final byte answer = Dialog.confirm(GameStrings
								.getText(57), msg, 3);
						if (answer == 20) {
							// 用户取消发送
							cancelled = true;
						} else {
							cancelled = false;
						}
					} else {
						// 并设置了收取费用
						cancelled = false;
					}
				}
				// 如果取消
				if (cancelled) {
					// 不发送
					success = false;
					break;
				}
				DataStream response;
				response = null;
				// A send mode outside 1 to 3 leaves response null, so nothing is sent and success
				// stays false.
				switch (m.sendMode) {
				case 1:
					// 数字id
					response = Network.sendMailById(m, Util.parseId(
							recipientName, 0));
					break;

				case 2:
					// 名称
					response = Network.sendMailByName(m, recipientName);
					break;

				case 3:
					// 发送交易邮件
					response = Network.sendMailWithFee(m, recipientName);
					break;
				default:
					success = false;
					break;
				}

				if (response == null) {
					// 失败
					success = false;
				} else if (Network.send(response)) {
					// 修改货币及物品
					applyAttachments(GameState.currentPlayer, mail);
					// 显示消息，若为交易邮件则提示如何查收
					msg = "发送邮件成功!";
					// Any fee adds two lines telling where to find the receipt or reclaim the
					// mail.
					if (mail.goldFee > 0 || mail.silverFee > 0
							|| mail.copperFee > 0) {
						msg += "\n1)交易成功后，请在/cffff00回执/退回邮件/p里查收";
						msg += "\n2)如果对方卡邮，长时间没回复，您可以在/cffff00已发交易邮件/p主动收回邮件";
					}
					Dialog.showMessage(msg);
					success = true;
				}

				if (success) {
					// 已发送的附件及货币不再留在信中
					mail.attachments = null;
					mail.goldAmount = mail.silverAmount = mail.copperAmount = 0;
					SkillList.refreshSkills(GameState.currentPlayer, 1);
					Dialog.reloadMail();
				}
			}
			break;

		case 11084: // 删除信件
			if (mail != null) {
				final MailMessage delete = mail;
				if (mail != null && Network.send(Network
						.deleteMail(delete.mailId))) {
					// Delete and return each set the removed mark locally only after their request
					// was sent.
					delete.setFlag(true, 1);
					// 播放动画效果
					Dialog.notifyRefresh(0x2c, 0x6f);
					// 显示文本提示框
					Dialog.showMessage("删除邮件成功！");
					success = true;
				} else {
					success = false;
				}
			}
			break;

		case 11081:
		case 11082: // 返回信件
			if (mail != null) {
				final MailMessage returned = mail;
				if (mail != null && Network.send(Network
						.returnMail(returned.mailId))) {
					returned.setFlag(true, 1);
					// 播放动画效果
					Dialog.notifyRefresh(0x2c, 0x6f);
					// 显示文本提示框
					Dialog.showMessage("返回邮件成功！");
					success = true;
				} else {
					success = false;
				}
			}
			break;

		case 11080: // 查看玩家
			// Opens a chat with the mail's player and counts as success without any network call.
			Dialog.openChat(mail.getPlayerName(), (byte) 2);
			success = true;
			break;
		}

		if (success) {
			parent.refresh();
		}
		return success;
	}

	public static boolean isMailTypeCode(final int code) {
		// Only categories 8 and 192 (0xc0 in CATEGORIES) allow page extraction.
		if (code == 8
				|| code == 192) {
			return true;
		}
		return false;
	}

	// 是否邮件有免费内容
	private boolean hasFreeContent() {
		// A mail counts as free when it has no fee and no pending items, plus at least one
		// positive amount or attachment. Copper 10 with zero fees is free; the same mail with a
		// copper fee of 1 is not.
		if (goldFee > 0 || silverFee > 0 || copperFee > 0)
			return false;

		// 检查是否存在尚未取得的物品
		if (hasPendingItems())
			return false;

		if (goldAmount > 0 || silverAmount > 0 || copperAmount > 0)
			return true;

		if (attachments != null && attachments.length >= 0) {
			for (int i = 0; i < attachments.length; i++) {
				if (attachments[i] != null)
					return true;
			}
		}
		return false;
	}

	// 提取邮件
	public static void extractPage(final Vector messages, final int category) {
		// 检查信件类型
		if (!isMailTypeCode(category)) {
			return;
		}
		if (messages == null || messages.size() == 0) {
			return;
		}
		final Comment player;
		if ((player = GameState.currentPlayer) == null) {
			return;
		}
		// Balances are read before and after, so the summary shows what the whole page brought in.
		final int oldGold = player.getStat(11);
		final int oldSilver = player.getStat(12);
		final int oldCopper = player.getStat(13);

		final StringBuffer detail = new StringBuffer();

		int mailIndex = 1;
		try {
			for (int i = 0; i < messages.size(); i++) {
				MailMessage m;
				if ((m = (MailMessage) messages.elementAt(i)) == null) {
					continue;
				}
				// Mails already marked removed are skipped, as are mails whose detail request or
				// reply fails.
				if (m.hasState(1)) {
					continue;
				}
				// 获取邮件详情
				Network.statusText = "读取第" + mailIndex + "封邮件...";
				final DataStream input = Network.fetchMailDetail(m.mailId);
				if (!Network.send(input)) {
					continue;
				}
				final DataStream ds;
				if ((ds = Network.receive()) == null) {
					continue;
				}

				// 读取邮件详情
				readDetail(ds, m);

				// 邮件有内容，进行提取
				if (m.hasFreeContent()) {
					// 提取邮件
					Network.statusText = "提取第" + mailIndex + "封邮件...";
					// Slot 0 is used because page extraction takes no particular item.
					final DataStream received = Network.takeAttachments(m, 0);
					if (!Network.send(received)) {
						continue;
					}
					final DataStream reply;
					if ((reply = Network.receive()) == null) {
						continue;
					}
					detail.append(reply.readText());
					// 移除邮件
					m.setFlag(true, 1);
					// mailIndex starts at 1 and stays 1 when nothing was extracted, which triggers
					// the empty-page message.
					++mailIndex;
				}
			}
		} catch (final Exception e) {
			// 网络或其他问题中断提取
			Dialog.showMessage("提取邮件异常");
			// Any exception stops the page, shows a message and restores the network status. Mails
			// already taken keep their removed mark, and no refresh runs.
			Network.lastStatus = Network.prevStatus;
			return;
		}

		if (mailIndex == 1) {
			Dialog.showMessage("当前页没有可提取的邮件");
			return;
		}
		// 重新读取背包、金钱及邮件列表
		SkillList.refreshSkills(player, 1);
		Dialog.reloadMail();

		// 增加的分别为黄金金叶铜币
		int diff = 0;
		String changes = "";
		// Only increases are listed: gold 100 before and 130 after gives 黄金30. A decrease is not
		// shown.
		if ((diff = (player.getStat(11) - oldGold)) > 0) {
			changes += ColorText.colorize("黄金" + diff, 0xffff00) + " ";
		}
		if ((diff = (player.getStat(12) - oldSilver)) > 0) {
			changes += ColorText.colorize("金叶" + diff, 0x9acaff) + " ";
		}
		if ((diff = (player.getStat(13) - oldCopper)) > 0) {
			changes += ColorText.colorize("铜币" + diff, 0xc45712) + " ";
		}

		if (!Util.isEmpty(changes)) {
			// 是否金钱发生变化
			changes = "共提取金钱" + changes + "\n";
		}

		changes += detail.toString();

		// 显示获得奖励
		Dialog.show(GameStrings.getText(15),
				"成功提取当前页邮件\n" + changes, 6, true);

		// 播放获得动画
		Dialog.notifyRefresh(0x2c, 0x6f);
	}

	public final String getPlayerName() {
		return playerName;
	}

	public final String getDisplayPlayer(final boolean user) {
		String msg;
		// Shows a placeholder until a name is set.
		if (Util.isEmpty(playerName)) {
			msg = "<请选择玩家>";
			return msg;
		} else {
			return playerName;
		}
	}

	public final void setPlayerName(final String playerName) {
		this.playerName = playerName;
	}

	public final String getContent() {
		return message;
	}

	public final String getDisplayContent(final boolean user) {
		// Shows a placeholder until content is set.
		if (Util.isEmpty(message)) {
			return "<请输入内容>";
		} else {
			return message;
		}
	}

	public final void setContent(final String content) {
		this.message = content;
	}

}
