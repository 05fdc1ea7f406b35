public interface LayoutConstants {
	int SCREEN_X = GameUtils.offsetX;        // Início da area do jogo sobre o eixo horizontal.
	int SCREEN_Y = GameUtils.offsetY;      // Início da area do jogo sobre o eixo vertical.
	int SCREEN_WIDTH = GameUtils.screenWidth;     // Largura da tela em pixels.
	int SCREEN_HEIGHT = GameUtils.screenHeight;   // Altura da tela em pixels.

	int TYPE5_SPEED_Y = Trig.toFixed(2, 0);                  // Medida unitária.
	int TYPE5_SPEED_X = (TYPE5_SPEED_Y * 22) / 16;

	int TYPE6_SPEED_Y = Trig.toFixed(1, 0);             // Meia unidade de medida.
	int TYPE6_SPEED_X = (TYPE6_SPEED_Y * 22) / 16;

	int TYPE7_SPEED_Y = Trig.toFixed(1, 600);
	int TYPE7_SPEED_X = (TYPE7_SPEED_Y * 22) / 16;

	int TYPE8_SPEED_Y = Trig.toFixed(0, 800);
	int TYPE8_SPEED_X = (TYPE8_SPEED_Y * 22) / 16;

	int TYPE9_SPEED_Y = TYPE5_SPEED_Y;
	int TYPE9_SPEED_X = TYPE5_SPEED_X;

	int TYPE10_SPEED_Y = Trig.toFixed(1, 0);
	int TYPE10_SPEED_X = (TYPE10_SPEED_Y * 22) / 16;
	int TYPE11_SPEED_Y = TYPE10_SPEED_Y;
	int TYPE11_SPEED_X = TYPE10_SPEED_X;

	int COLUMN_WIDTH = (SCREEN_WIDTH - 22 - 4) >> 2;
	int columnWidthScaled = COLUMN_WIDTH << 2;

	int TAB_X = (SCREEN_WIDTH - 22 - columnWidthScaled) >> 1;
	int PANEL_HEIGHT = (SCREEN_HEIGHT - 24) - TAB_X;
	int cellWidth = 22 + columnWidthScaled;
	int COLUMN_X = 22 + TAB_X;
	int LIST_BOX_X = TAB_X;
	int LIST_BOX_WIDTH = cellWidth;
	int LIST_BOX_HEIGHT = PANEL_HEIGHT;
	int FRAME_X = LIST_BOX_X - 1;

	int FRAME_WIDTH = LIST_BOX_WIDTH + 2;
	int FRAME_HEIGHT = LIST_BOX_HEIGHT + 2;
	int HEADER_X = COLUMN_X;
	int HEADER_WIDTH = COLUMN_WIDTH;
	int ROW_ICON_X = TAB_X;
	int MARGIN = TAB_X;
}
