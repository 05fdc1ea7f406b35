public interface LayoutConstants {
	int offsetBaseX = GameUtils.offsetX;        // Início da area do jogo sobre o eixo horizontal.
	int offsetBaseY = GameUtils.offsetY;      // Início da area do jogo sobre o eixo vertical.
	int screenWidth = GameUtils.screenWidth;     // Largura da tela em pixels.
	int screenHeight = GameUtils.screenHeight;   // Altura da tela em pixels.

	int unit = Trig.toAngleUnits(2, 0);                  // Medida unitária.
	int unitScaled = (unit * 22) / 16;

	int halfUnit = Trig.toAngleUnits(1, 0);             // Meia unidade de medida.
	int halfUnitScaled = (halfUnit * 22) / 16;

	int slotHeight = Trig.toAngleUnits(1, 600);
	int slotHeightScaled = (slotHeight * 22) / 16;

	int panelHeight = Trig.toAngleUnits(0, 800);
	int panelHeightScaled = (panelHeight * 22) / 16;

	int margin = unit;
	int marginScaled = unitScaled;

	int rowHeight = Trig.toAngleUnits(1, 0);
	int rowHeightScaled = (rowHeight * 22) / 16;
	int rowUnit = rowHeight;
	int rowUnitScaled = rowHeightScaled;

	int columnWidth = (screenWidth - 22 - 4) >> 2;
	int columnWidthScaled = columnWidth << 2;

	int columnOffset = (screenWidth - 22 - columnWidthScaled) >> 1;
	int columnOffsetY = (screenHeight - 24) - columnOffset;
	int cellWidth = 22 + columnWidthScaled;
	int cellHeight = 22 + columnOffset;
	int cellInset = columnOffset;
	int cellInsetScaled = cellWidth;
	int cellOffset = columnOffsetY;
	int cellOffsetScaled = cellInset - 1;

	int iconLeft = cellInsetScaled + 2;
	int iconTop = cellOffset + 2;
	int iconWidth = cellHeight;
	int iconHeight = columnWidth;
	int iconOffsetX = columnOffset;
	int iconOffsetY = columnOffset;
}
