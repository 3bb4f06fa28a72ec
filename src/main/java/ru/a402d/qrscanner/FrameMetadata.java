package ru.a402d.qrscanner;

/** Width and height of one camera frame, as the frame processor reads its buffer. */
public class FrameMetadata {

  private final int width;
  private final int height;

  private FrameMetadata(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  /** Builder of {@link FrameMetadata}. */
  public static class Builder {

    private int width;
    private int height;

    public Builder setWidth(int width) {
      this.width = width;
      return this;
    }

    public Builder setHeight(int height) {
      this.height = height;
      return this;
    }

    public FrameMetadata build() {
      return new FrameMetadata(width, height);
    }
  }
}
