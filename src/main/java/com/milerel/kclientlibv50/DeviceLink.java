package com.milerel.kclientlibv50;

/**
 * A printer device that the driver's caller hands in: the driver draws its pages through these
 * calls. Each returns 0, or another value with the error text in error.
 */
public interface DeviceLink {
    int startJob(String name, StringHolder error);

    /** The page's size code, the resolution (dots per inch) and the printable origin, in dots. */
    int getPageSetup(CommandSpec pageSize, CommandSpec resolution, CommandSpec originX, CommandSpec originY, StringHolder error);

    int nextPage(StringHolder error);

    int endPage(StringHolder error);

    int endJob(StringHolder error);

    int setFont(double size, boolean bold, boolean italic, boolean underline, String name, StringHolder error);

    /** color: "RRRGGGBBB". */
    int setColor(String color, StringHolder error);

    int drawImage(String path, int x, int y, int width, int height, StringHolder error);

    int drawRectangle(CellStyle cell, StringHolder error);

    int drawEllipse(CellStyle cell, StringHolder error);

    int drawLine(int x1, int y1, int x2, int y2, int width, StringHolder error);

    /** align: 32, 33, 34 one line left, centred, right; 16, 17, 18 the same, wrapped in the cell. */
    int drawText(String text, CellStyle cell, int align, StringHolder error);

    /** The height of text in height.value. */
    int measureText(String text, int flags, CommandSpec height, StringHolder error);

    /** The width of text in width.value. */
    int getTextWidth(String text, int flags, CommandSpec width, StringHolder error);
}
