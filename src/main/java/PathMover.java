class PathMover {
	/**
	 * vị trí hiện tại của đối tượng
	 */
	protected int posX, posY;

	protected int x, y;

	protected PathMover next;

	/**
	 * quyết định chu kỳ của phase: 3 nếu không quá 2, ngược lại 2
	 */
	protected int period;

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
	 * bộ đếm bước, quay vòng theo period
	 */
	protected int phase;

	public int totalTicks;

	protected long elapsedTime;

	public int maxHp;

	/**
	 * khởi tạo vị trí và period
	 */
	public void init(int x, int y, int period) {
		posX = x;
		posY = y;
		this.period = period;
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

		// Phase cycles 0, 1, 2 when period is at most 2, otherwise 0, 1.
		phase++;
		if (period <= 2)
			phase %= 3;
		else
			phase %= 2;
	}

}
