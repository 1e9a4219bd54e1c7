/*
 * Holds the game's interface strings in one table looked up by integer index, and builds a few
 * fixed menu arrays from it when the class loads. getText is the single accessor: it returns the
 * entry, or a placeholder made of a prefix and the index, so a bad index shows on screen instead
 * of throwing. The public arrays are filled through getText during static initialization, which
 * works only because texts is assigned first. A separate welcome message can be read and replaced
 * at any time.
 */
package unnamed;

public final class GameStrings {
	/*
	 * UI text table, looked up by index.
	 */
	private static String[] texts = {
		"装备",             //  0
		"宝石镶嵌",         //  1
		"丢弃",             //  2
		"装备比较",         //  3
		"返回",             //  4
		"解除装备",         //  5
		"人物",             //  6
		"测试",             //  7
		"使用",             //  8
		"返回比较",         //  9
		"查看",             // 10
		"设为有效",         // 11
		"取消有效",         // 12
		"放弃技能",         // 13
		"错误",             // 14
		"温馨提示",         // 15
		"申请入队",         // 16
		"离开队伍",         // 17
		"组队邀请",         // 18
		"解散",             // 19
		"踢人",             // 20
		"提升队长",         // 21
		"决斗",             // 22
		"确定",             // 23
		"掉线了，确认返回主界面！", // 24
		"正在读取中...",     // 25
		"正在加载地图...",   // 26
		"接受任务",         // 27
		"完成任务",         // 28
		"放弃任务",         // 29
		"不可接",           // 30
		"升级/学习",         // 31
		"任务奖励",         // 32
		"背包已满",         // 33
		"聊天",             // 34
		"私聊",             // 35
		"卖1个",            // 36
		"卖10个",           // 37
		"卖全部",           // 38
		"任务",             // 39
		"周围",             // 40
		"没有主动技能",      // 41
		"发送邮件",         // 42
		"收件箱",           // 43
		"系统邮件",         // 44
		"充值邮件",         // 45
		"任务奖励邮件",     // 46
		"客服/系统邮件",    // 47
		"玩家邮件",         // 48
		"回执/退回邮件",    // 49
		"回执邮件",         // 50
		"提取附件",         // 51
		"删除",             // 52
		"已发交易邮件",     // 53
		"收回邮件",         // 54
		"发件箱",           // 55
		"联系客服",         // 56
		"警告",             // 57
		"回复",             // 58
		"买99个",           // 59
		"买30个",           // 60
		"买1个",            // 61
		"购买",             // 62
		"卖出",             // 63
		" x ",              // 64
		"任务寻路",         // 65
		"拒绝",             // 66
		"领取奖励",         // 67
		"联系玩家",         // 68
		"写信",             // 69
		"其它",             // 70
		"宠物列表",         // 71
		"出战",             // 72
		"休息",             // 73
		"放生",             // 74
		"道具",             // 75
		"拒收邮件",         // 76
		"宠物",             // 77
		"个人城市",         // 78
		"详细",             // 79
		"雇佣",             // 80
		"解雇",             // 81
		"整理",             // 82
		"开始摆摊",         // 83
		"结束摆摊",         // 84
		"进入摊位",         // 85
		"邮件",             // 86
		"社交",             // 87
		"佣兵",             // 88
		"攻击",             // 89
		"技能",             // 90
		"物品",             // 91
		"自动",             // 92
		"状态",             // 93
		"逃跑",             // 94
		"上架",             // 95
		"下架",             // 96
		"修改单价",         // 97
		"销售记录",         // 98
		"出售",             // 99
		"摊位",             // 100
		"摊主",             // 101
		"世界",             // 102
		"区域",             // 103
		"国家",             // 104
		"队伍",             // 105
		"私聊",             // 106
		"系统",             // 107
		"世界聊天",         // 108
		"区域聊天",         // 109
		"国家聊天",         // 110
		"队伍聊天",         // 111
		"私聊",             // 112
		"挂售",             // 113
		"供应",             // 114
		"收购",             // 115
		"仓库",             // 116
		"摆摊",             // 117
		"取消挂售",         // 118
		"购买列表",         // 119
		"收购列表",         // 120
		"发布订单",         // 121
		"重选",             // 122
		"提取订单",         // 123
		"取消订单",         // 124
		"浏览订单",         // 125
		"好友",             // 126
		"加为黑名单",       // 127
		"鉴定",             // 128
		"好友列表",         // 129
		"黑名单列表",       // 130
		"屏蔽",             // 131
		"绑定",             // 132
		"改名",             // 133
		"邀请入国",         // 134
		"参观城市",         // 135
		"国家",             // 136
		"查看摆摊",         // 137
		"删除社交",         // 138
		"属性分配",         // 139
		"升级",             // 140
		"学习",             // 141
		"建造",             // 142
		"主将",             // 143
		"副将",             // 144
		"临时",             // 145
		"进入活动地图",     // 146
		"离开",             // 147
		"控制宠物",         // 148
		"宠物自动",         // 149
		"师徒",             // 150
		"发言",             // 151
		"继续鉴定",         // 152
		"替换属性",         // 153
		"移出",             // 154
		"插入",             // 155
		"踢出",             // 156
		"进入",             // 157
		"自动战斗",         // 158
		"分解",             // 159
		"分解装备"          // 160
	};

	/**
	 * Static initializers run in textual order, so these calls see the filled texts table; placed
	 * above texts they would get placeholders such as "T_62", because texts would still be null.
	 */
	public static final String[][] pairs = {
		{ getText(62), getText(99) },
		{ getText(100), getText(101) }
	};

	/**
	 * Holds the strings fetched once at class load, in the order given here rather than by table
	 * index.
	 */
	public static final String[] labels = { getText(126), getText(131), getText(150), getText(145) };

	public static final String[] chatOptionNames = { getText(108), getText(109), getText(110), getText(111), getText(112) };

	/**
	 * Each value is a distinct single bit, so flags can be combined with bitwise OR; like
	 * chatOptionNames it has five entries.
	 */
	public static final int[] chatOptionFlags = { 8, 16, 32, 64, 128 };

	static {
		String[] channels = { getText(102), getText(103), getText(104), getText(105), getText(106), getText(107) };
		String[] mailboxes = { getText(55), getText(43), getText(4) };
		String[] mailTypes = { getText(53), getText(44), getText(45), getText(46), getText(47), getText(48), getText(49), getText(50),
				getText(4) };
		String[] socialMenu = { getText(4), getText(16), getText(18), getText(17), getText(20), getText(19), getText(21), getText(22),
				getText(35), getText(78), getText(85), getText(126), getText(127) };
	}

	private static String welcomeMessage = "欢迎进入游戏";

	/**
	 * Returns the table entry itself, so several indexes can give equal text (35, 106 and 112 all
	 * give the same string). Neither failure case throws: getText(161) returns "TX_161" and
	 * getText(-1) returns "TX_-1".
	 */
	public static String getText(int idx) {
		// texts is null only before its own initializer has run, for example when getText is
		// called from an initializer placed above it.
		if (texts == null) {
			return "T_" + idx;
		}
		else if (idx < 0 || idx >= texts.length) {
			return "TX_" + idx;
		}
		else {
			return texts[idx];
		}
	}

	public static String getWelcomeMessage() {
		return welcomeMessage;
	}

	/**
	 * Stores the reference as given, null included; later getWelcomeMessage calls return it
	 * unchanged.
	 */
	public static void setWelcomeMessage(String message) {
		welcomeMessage = message;
	}
}
