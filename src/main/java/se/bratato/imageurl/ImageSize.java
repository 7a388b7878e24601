/*
 * Fixed image dimensions in pixels that image URLs can request; each constant's name spells out
 * its width and height.
 */
package se.bratato.imageurl;

enum ImageSize {

    W60H45(60, 45),
    W72H54(72, 54),
    W88H66(88, 66),
    W120H90(120, 90),
    W136H102(136, 102),
    W144H108(144, 108),
    W160H120(160, 120),
    W176H132(176, 132),
    W240H180(240, 180),
    W266H200(266, 200),
    W320H240(320, 240),
    W532H400(532, 400),
    W640H480(640, 480),
    W1200H1200(1200, 1200),
    W360H133(360, 133),
    W720H266(720, 266),
    W299H168(299, 168),
    W160H299(160, 299);

    /**
     * Read directly as URL path segments.
     */
    final int width;
    final int height;

    ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
