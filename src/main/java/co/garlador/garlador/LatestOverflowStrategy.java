package co.garlador.garlador;

import android.content.Context;

class LatestOverflowStrategy extends BaseOverflowStrategy {
    LatestOverflowStrategy(Context context) { super(context); }
    JsonObjectWrapper toJsonData(JsonSerializationContext context) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void fromJsonData(JsonObjectWrapper jsonObject) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void applyRecorder(FrameRecorder recorder) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    void bindConfig(Recording recording) { throw new UnsupportedOperationException("Recording lands with issue 3"); }
    String getStrategyName() { return OverflowStrategy.LATEST.toString(); }
    int getStrategyId() { throw new UnsupportedOperationException("Recording lands with issue 3"); }
}
