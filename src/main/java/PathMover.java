class PathMover {
	/**
	 * vị trí hiện tại của đối tượng
	 */
	protected int posX, posY;

	protected int turnX, turnY;

	protected PathMover next;

	/**
	 * quyết định chu kỳ của phase: 3 nếu không quá 2, ngược lại 2
	 */
	protected int kind;

	/**
	 * vị trí trước lần di chuyển gần nhất
	 */
	protected int prevX, prevY;

	/**
	 * hướng đi
	 */
	protected int direction;

	protected int speed;

	protected int hp;

	protected int attack;

	protected int defense;

	/**
	 * bộ đếm bước, quay vòng theo kind
	 */
	protected int phase;

	public int totalTicks;

	protected long elapsedTime;

	public int maxHp;

	/**
	 * khởi tạo vị trí và kind
	 */
	public void init(int x, int y, int kind) {
		posX = x;
		posY = y;
		this.kind = kind;
	}

	/**
	 * di chuyển theo hướng hiện tại, mỗi đơn vị count là 2 pixel
	 */
	protected void step(int count) {
		prevX = posX;
		prevY = posY;

		switch (direction) {

		// đi lên
		case 0:
			posY -= count * 2;
			break;

		// đi sang phải
		case 1:
			posX += count * 2;
			break;

		// đi xuống
		case 2:
			posY += count * 2;
			break;

		// đi sang trái
		case 3:
			posX -= count * 2;
			break;

		// đi chéo lên phải
		case 4:
			posX += count * 2;
			posY -= count * 2;
			break;
		}

		// Phase cycles 0, 1, 2 when kind is at most 2, otherwise 0, 1.
		phase++;
		if (kind <= 2)
			phase %= 3;
		else
			phase %= 2;
	}

}
