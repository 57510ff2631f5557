/*
 * Builds a shape outline by placing a corner path at each bounds corner and joining them with edge
 * paths, clockwise from top-right. calculatePath first computes each corner's transform and an
 * edge transform at that corner's end point. It then walks the corners again, appending corner and
 * edge segments to the output path and optionally recording shadow operations on the drawable.
 * Edges that overlap a neighbouring corner go to a separate union path that is merged at the end.
 * Scratch paths, points and arrays are shared fields, so one instance must not run two
 * calculations at once.
 */
package unnamed;

import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * 根据 ShapeAppearanceModel 的角处理与边处理，在给定边界内生成形状的轮廓路径。
 */
public class CornerPathBuilder {

    /** Singleton instance. */
    public static class InstanceHolder {
        /**
         * Shared instance; callers of it also share its scratch fields.
         */
        public static final CornerPathBuilder INSTANCE = new CornerPathBuilder();
    }

    public CornerPathBuilder() {
        for (int i = 0; i < 4; i++) {
            cornerPaths[i] = new ShapePath();
            cornerTransforms[i] = new Matrix();
            edgeTransforms[i] = new Matrix();
        }
    }

    public interface EdgeCallback {

    }

    /**
     * Corner shapes in local coordinates, in the same top-right, bottom-right, bottom-left,
     * top-left order as the transforms.
     */
    public final ShapePath[] cornerPaths = new ShapePath[4];
    // four corner transforms: top-right, bottom-right, bottom-left, and top-left
    public final Matrix[] cornerTransforms = new Matrix[4];
    // four edge transforms: right, bottom, left, and top
    public final Matrix[] edgeTransforms = new Matrix[4];
    public final PointF tempPoint = new PointF();
    public final Path unionPath = new Path();
    public final Path rectPath = new Path();
    public final ShapePath tempShapePath = new ShapePath();
    public final float[] tempCoords = new float[2];
    public final float[] tempCoords2 = new float[2];
    public final Path cornerPath = new Path();
    public final Path scratchPath = new Path();
    /**
     * When false, each edge is appended straight to the output path with no overlap test.
     */
    public boolean intersectionCheckEnabled = true;

    /**
     * 计算给定形状在边界内的路径。
     *
     * @param shapeAppearance 从中获取形状的 ShapeAppearanceModel
     * @param interpolation   插值
     * @param bounds          形状的边界矩形
     * @param edgeCallback    记录角与边阴影操作的回调，可为 null
     * @param path            接收结果的路径
     */
    public void calculatePath(
            ShapeAppearanceModel shapeAppearance,
            float interpolation, RectF bounds, EdgeCallback edgeCallback, Path path) {
        // Rewind clears the reused paths while keeping their storage.
        path.rewind();
        unionPath.rewind();
        rectPath.rewind();

        // Bounds rectangle subtracted from an overlapping edge path.
        rectPath.addRect(bounds, Path.Direction.CW);

        //切角
        for (int index = 0; index < 4; index++) {
            CornerSize cornerSize = switch (index) {
                case 1 -> shapeAppearance.bottomRightCornerSize;
                case 2 -> shapeAppearance.bottomLeftCornerSize;
                case 3 -> shapeAppearance.topLeftCornerSize;
                default -> shapeAppearance.topRightCornerSize;
            };
            CornerTreatment cornerTreatment = switch (index) {
                case 1 -> shapeAppearance.bottomRightCorner;
                case 2 -> shapeAppearance.bottomLeftCorner;
                case 3 -> shapeAppearance.topLeftCorner;
                default -> shapeAppearance.topRightCorner;
            };
            ShapePath cornerPath = cornerPaths[index];
            int angle = 90;
            cornerTreatment.getCornerPath(cornerPath, 90, interpolation, cornerSize.calculate(bounds));
            // Rotation grows by 90 degrees per corner: index 0 turns 90, 1 turns 180, 2 turns 270
            // and 3 turns 360, following the clockwise order.
            float edgeAngle = (index + 1) * angle;
            cornerTransforms[index].reset();
            // Anchor is right for indices 0 and 1, left for 2 and 3, and bottom for 1 and 2, top
            // otherwise. For bounds 0,0,100,50, index 1 anchors at (100,50).
            tempPoint.set(switch (index) {
                case 1 -> bounds.right;
                case 2 -> bounds.left;
                case 3 -> bounds.left;
                default -> bounds.right;
            }, index == 1 || index == 2 ? bounds.bottom : bounds.top);
            Matrix cornerTransform = cornerTransforms[index];
            // setTranslate then preRotate rotates points in the local frame first and then moves
            // them to the anchor.
            cornerTransform.setTranslate(tempPoint.x, tempPoint.y);
            cornerTransforms[index].preRotate(edgeAngle);
            // 将角路径的终点映射到实际坐标
            float[] xyCoordinates = tempCoords;
            xyCoordinates[0] = cornerPaths[index].endX;
            xyCoordinates[1] = cornerPaths[index].endY;
            // The edge frame starts where the corner ends in real coordinates and shares its
            // rotation, so the edge continues from that point.
            cornerTransforms[index].mapPoints(xyCoordinates);
            edgeTransforms[index].reset();
            edgeTransforms[index].setTranslate(xyCoordinates[0], xyCoordinates[1]);
            edgeTransforms[index].preRotate(edgeAngle);
        }

        // 连接各角并生成边
        for (int index = 0; index < 4; index++) {
            float[] xyCoordinates = tempCoords;
            xyCoordinates[0] = cornerPaths[index].startX;
            xyCoordinates[1] = cornerPaths[index].startY;
            // 使用矩阵计算角的实际路径线坐标
            cornerTransforms[index].mapPoints(xyCoordinates);
            // The first corner's start opens the contour; later starts are joined by a straight
            // line from the previous edge's end.
            if (index == 0) {
                // 将路径的初始点移动到第一个线坐标
                path.moveTo(xyCoordinates[0], xyCoordinates[1]);
            } else {
                path.lineTo(xyCoordinates[0], xyCoordinates[1]);
            }
            cornerPaths[index].applyToPath(cornerTransforms[index], path);
            if (edgeCallback != null) {
                // 记录角路径的阴影操作
                ShapePath shapePath = cornerPaths[index];
                Matrix transform = cornerTransforms[index];
                MaterialShapeDrawable.ShadowCallback callback = (MaterialShapeDrawable.ShadowCallback) edgeCallback;
                BitSet incompatibleShadowOps = callback.drawable.incompatibleShadowOps;
                // Corner shadows use bits 0 to 3 of the drawable's BitSet.
                incompatibleShadowOps.set(index, false);
                ShapePath.ShadowCompatOperation[] shadowOperations = callback.drawable.cornerShadowOperations;
                shapePath.addConnectingShadow(shapePath.endShadowAngle);
                // Matrix and operation list are copied because the matrices and shape paths are
                // reused on the next call.
                Matrix transformCopy = new Matrix(transform);
                ArrayList operations = new ArrayList<>(shapePath.shadowCompatOperations);
                shadowOperations[index] = new TransformedShadowOperation(shapePath, operations, transformCopy);
            }
            // Wraps so the top-left corner (3) connects back to top-right (0).
            final int nextIndex = (index + 1) % 4;
            // 计算角之间连接边的角坐标,首先将当前边的端点坐标保存到阵列中
            xyCoordinates = tempCoords;
            xyCoordinates[0] = cornerPaths[index].endX;
            xyCoordinates[1] = cornerPaths[index].endY;
            cornerTransforms[index].mapPoints(xyCoordinates);
            // 然后将下一条相邻边缘的起始点坐标保存到阵列中.
            float[] nextCoordinates = tempCoords2;
            nextCoordinates[0] = cornerPaths[nextIndex].startX;
            nextCoordinates[1] = cornerPaths[nextIndex].startY;
            cornerTransforms[nextIndex].mapPoints(nextCoordinates);
            // 计算两个角之间的直线距离
            float angle = xyCoordinates[0] - nextCoordinates[0];
            float ordinate = xyCoordinates[1] - nextCoordinates[1];
            // Edge length is the straight distance from this corner's end to the next corner's
            // start, less 0.001 and floored at 0; ends 30 apart give 29.999.
            float edgeSize = Math.max((float) Math.hypot(angle, ordinate) - 0.001f, 0.0f);
            xyCoordinates = tempCoords;
            xyCoordinates[0] = cornerPaths[index].endX;
            xyCoordinates[1] = cornerPaths[index].endY;
            cornerTransforms[index].mapPoints(xyCoordinates);
            // Distance from the bounds centre to the edge start, horizontal for the bottom and top
            // edges and vertical for right and left, passed to the edge treatment with the length.
            float edgeIntersectionCheckEnabled =
                    index == 1 || index == 3
                            ? Math.abs(bounds.centerX() - xyCoordinates[0])
                            : Math.abs(bounds.centerY() - xyCoordinates[1]);
            tempShapePath.reset(0, 0, 270, 0);
            EdgeTreatment edgeTreatment = switch (index) {
                case 1 -> shapeAppearance.bottomEdge;
                case 2 -> shapeAppearance.leftEdge;
                case 3 -> shapeAppearance.topEdge;
                default -> shapeAppearance.rightEdge;
            };
            edgeTreatment.getEdgePath(edgeSize, edgeIntersectionCheckEnabled, interpolation, tempShapePath);

            cornerPath.reset();
            tempShapePath.applyToPath(edgeTransforms[index], cornerPath);
            // An edge that overlaps either adjacent corner is drawn as its own contour in
            // unionPath and merged later; otherwise it continues the main contour.
            if (intersectionCheckEnabled
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                    && (cornerIntersects(cornerPath, index)
                    || cornerIntersects(cornerPath, nextIndex))) {
                // Path.op 需要 API 19+
                cornerPath.op(cornerPath, rectPath, Path.Op.DIFFERENCE);
                // 映射边路径的起点
                xyCoordinates = tempCoords;
                xyCoordinates[0] = tempShapePath.startX;
                xyCoordinates[1] = tempShapePath.startY;
                edgeTransforms[index].mapPoints(xyCoordinates);
                unionPath.moveTo(xyCoordinates[0], xyCoordinates[1]);
                tempShapePath.applyToPath(edgeTransforms[index], unionPath);
            } else {
                // Usual case: the edge follows on from the corner's end in the main path.
                tempShapePath.applyToPath(edgeTransforms[index], path);
            }

            if (edgeCallback != null) {
                // 记录边路径的阴影操作
                ShapePath shapePath = tempShapePath;
                Matrix transform = edgeTransforms[index];
                MaterialShapeDrawable.ShadowCallback callback = (MaterialShapeDrawable.ShadowCallback) edgeCallback;
                BitSet incompatibleShadowOps = callback.drawable.incompatibleShadowOps;
                // Edge shadows use bits 4 to 7, after the four corners.
                incompatibleShadowOps.set(index + 4, false);
                ShapePath.ShadowCompatOperation[] shadowOperations = callback.drawable.edgeShadowOperations;
                shapePath.addConnectingShadow(shapePath.endShadowAngle);
                Matrix transformCopy = new Matrix(transform);
                ArrayList operations = new ArrayList<>(shapePath.shadowCompatOperations);
                shadowOperations[index] = new TransformedShadowOperation(shapePath, operations, transformCopy);
            }
        }

        // Closing joins the last edge back to the first corner's start.
        path.close();
        unionPath.close();

        // Merging needs Path.op (API 19) and is skipped when no edge was diverted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !unionPath.isEmpty()) {
            // 如果重叠路径不为空，将其与主路径合并
            path.op(unionPath, Path.Op.UNION);
        }
    }

    // 判断边路径是否与指定角的路径相交
    public final boolean cornerIntersects(Path bridge, int corner) {
        // Places the corner in real coordinates in scratchPath before the intersection.
        scratchPath.reset();
        cornerPaths[corner].applyToPath(cornerTransforms[corner], scratchPath);

        RectF r = new RectF();
        bridge.computeBounds(r, true);
        scratchPath.computeBounds(r, true);
        // Intersects in place, so bridge is replaced by the overlap with the corner.
        bridge.op(scratchPath, Path.Op.INTERSECT);
        bridge.computeBounds(r, true);

        return !r.isEmpty() || (r.width() > 1f && r.height() > 1f);
    }
}
