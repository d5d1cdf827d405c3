/*
 * Planar geometry on points stored as two-element Double arrays, x then y: distances, a tolerance
 * test for a point lying on a segment, and projection of a point onto a segment or a polyline.
 * projectPointOnPolyline walks the polyline segment by segment through project_Point_to_Segment.
 * It keeps the nearest result, with the index of its segment, in a ProjPoint.
 */
package it.ies.support.utils;

import java.util.List;

public class Geom {

    private static final String TAG = "IES_GEOM";
    /**
     * Tolerance of 0.1 in coordinate units, used only by isPointOnSegment; because these are
     * instance fields, that test needs a Geom object.
     */
    float g_tolleranza = (float) 100d / 1000;
    float g_toll_sqrd = g_tolleranza * g_tolleranza;

    public static Double distanceSquared(Double[] pi, Double[] pj) {
        return ((((pj[0] - pi[0]) * (pj[0] - pi[0])) + ((pj[1] - pi[1]) * (pj[1] - pi[1]))));
    }


    public static Double distanza2d(Double[] pi, Double[] pj) {
        return Math.sqrt(distanceSquared(pi, pj));
    }

    /**
     * True when the distances from r2 to both ends add up to the segment length within 0.1. For
     * example, r0 (0,0), r1 (4,0) and r2 (2,0.05) give 2.0006 twice, a sum of 4.0012, which lies
     * inside 4 ± 0.1.
     */
    public boolean isPointOnSegment(Double[] r0, Double[] r1, Double[] r2){

        Double p = distanza2d(r0, r2) + distanza2d(r1, r2);
        Double l = distanza2d(r0, r1);

        return ((p>=l-g_tolleranza) && (p<=l+g_tolleranza));
    }


    public static ProjPoint project_Point_to_Segment(Double[] r0, Double[] r1, Double[] r2, boolean onSegment) {

        // Return minimum distance between line segment r0-r1 and point r2
        Double [] ptproj = new Double[2];
        ProjPoint ret = new ProjPoint();

        Double distance;


        Double[] vect = new Double[2];
        vect[0] = r1[0]-r0[0];
        vect[1] = r1[1]-r0[1];

        Double[] ptor = new Double[2];//x-x0,y-y0
        ptor[0] = r2[0]-r0[0];
        ptor[1] = r2[1]-r0[1];


        // dot product of the point offset and the segment vector
        Double prodscal =  ptor[0]*vect[0] + ptor[1]*vect[1];

        // A non-positive dot product means r2 lies at or before r0 along the segment; with
        // onSegment true, the caller gets null instead of the clamped endpoint.
        if (prodscal <= 0.0) {

            if(onSegment){
                return null;
            }else{
                ret.point = r0;
                ret.distance = distanza2d(r2,r0);
                return ret;
            }

        }

        // Else if the point is beyond the endpoint, clamp to r1
        Double norm_vect = vect[0]*vect[0] + vect[1]*vect[1]; //square of v0v1

        // A dot product at least as large as the squared length means the projection reaches r1 or
        // goes beyond it.
        if (norm_vect <= prodscal) {
            if(onSegment){
                return null;
            }else{
                ret.point = r1;
                ret.distance = distanza2d(r2,r1);
                return ret;
            }

        }

        // Horizontal and vertical segments are handled apart because the slope form below divides
        // by vect[0] and by m. For example, r0 (0,0), r1 (4,0) and r2 (1,3) give distance 3 and
        // projection (1,0).
        if(vect[1]==0 || vect[0]==0) { //same x or y
            if (vect[1] == 0) {
                distance = Math.abs(r2[1] - r0[1]);
                ptproj[0] = r2[0];
                ptproj[1] = r0[1];
            } else {  //vect[0] == 0
                distance = Math.abs(r2[0] - r0[0]);
                ptproj[0] = r0[0];
                ptproj[1] = r2[1];
            }
        }else {
            // Otherwise, we use standard test
            Double m = vect[1] / vect[0];
            Double c = r0[1] - (m * r0[0]);
            distance = Math.abs(((m * r2[0]) - r2[1] + c) / (Math.sqrt((m * m) + 1)));

            //as refrerence we use y = mx + c

            Double xproj = (r2[1] + ((1.0 / m) * r2[0]) + (m * r0[0]) - r0[1]) / (m + (1.0 / m));
            Double yproj = (m * xproj) - (r0[0] * m) + r0[1];

            ptproj[0] = xproj;
            ptproj[1] = yproj;
        }

        ret.point = ptproj;
        ret.distance = distance;

        return ret;
    }


    public static class ProjPoint {

        Double distance;
        Double [] point = new Double[2];
        int numeroSegmento;

        public Double getDistanza(){
            return distance;
        }

        public Double[] getPointProj(){
            return point;
        }
    }

    public static ProjPoint projectPointOnPolyline(Double[] p, List<Double[]> wGeom) {

        ProjPoint ret = new ProjPoint();


        if (wGeom.size() == 0) {

            return null;
        }

        int nseg = 0;
        // Starts from the first vertex, so a single-vertex polyline returns that vertex with
        // segment index 0.
        Double[] ptproiettato = wGeom.get(0);
        Double distanza = distanza2d(wGeom.get(0), p);

        for (int nLoop = 0; nLoop < wGeom.size() - 1; nLoop++) {

            // dove nLoop = indice di partenza su array

            ProjPoint proiezione = project_Point_to_Segment(wGeom.get(nLoop), wGeom.get(nLoop + 1), p, true);

            if(proiezione!=null){
                if (proiezione.distance < distanza) {
                    distanza = proiezione.distance;
                    nseg = nLoop;
                    ptproiettato = proiezione.point;
                }
           }else{  //caso quando fuori segmento
                // When the projection falls outside segment nLoop, only its far vertex is tried;
                // the near vertex was already tried as the first vertex or as the previous
                // segment's far end.
                Double dist = distanza2d(wGeom.get(nLoop + 1), p);
                if(dist < distanza){
                    ptproiettato = wGeom.get(nLoop + 1);
                    distanza = dist;
                    nseg = nLoop;
                }
            }
        }

        ret.point = ptproiettato;
        ret.distance = distanza;
        ret.numeroSegmento = nseg;

        return ret;

    }
}
