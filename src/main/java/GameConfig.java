/*
 * Holds global screen, tile and scene settings as static fields; loadConfig reads five ints in
 * order through DataReader and keeps width, height, offsetX and offsetY.
 */
import java.io.IOException;

import app.game.io.DataReader;

/**
 * 游戏全局配置
 */
public final class GameConfig
{

    public static int width = 120;

    public static int height = 160;

    public static int tileWidth = 16;

    public static int tileHeight = 16;

    public static int offsetX;

    public static int offsetY;

    public static int sceneId = 0;

    public static int spriteRow = 0;
    
    public static void loadConfig(String filename)throws IOException{
        DataReader reader = new DataReader();
        reader.open(filename);
        width = reader.readInt();
        height = reader.readInt();
        // The third int is read only to step past it; its value is dropped.
        reader.readInt();
        offsetX = reader.readInt();
        offsetY = reader.readInt();
        reader.close();
    }
}
