/*
 * Holds one fence's id, area, car count, name, description, car names and outline paths.
 * FencesParser fills a Builder from XML attributes and passes it to the constructor, which copies
 * the values across. Only paths has a setter, so the other fields keep their builder values.
 */
package com.talrovan.Intelsys.fences;

import com.talrovan.Intelsys.Identifiable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FenceLegacy implements Identifiable {

    private int id;
    private long area;
    private int carCount;
    private String name;
    private String description;
    private List<String> carNames;

    private ArrayList<FencePath> paths;

    /**
     * The lists are taken by reference, not copied, so later changes made through the builder
     * would show up here.
     */
    public FenceLegacy(Builder builder) {
        this.id = builder.id;
        this.area = builder.area;
        this.carCount = builder.carCount;
        this.name = builder.name;
        this.description = builder.description;
        this.carNames = builder.carNames;
        this.paths = builder.paths;
    }

    @Override
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /**
     * The long field is boxed to Long, so this never returns null.
     */
    public Long getArea() {
        return area;
    }

    public Integer getCarCount() {
        return carCount;
    }

    public List<String> getCarNames() {
        return carNames;
    }

    public ArrayList<FencePath> getPaths() {
        return paths;
    }

    public void setPaths(ArrayList<FencePath> paths) {
        this.paths = paths;
    }

    /**
     * Unset numbers stay 0 and strings stay null, but both lists start empty and are never null.
     */
    static class Builder {
        private int id;
        private long area;
        private int carCount;
        private String name;
        private String description;
        private List<String> carNames = new ArrayList<>();
        private ArrayList<FencePath> paths = new ArrayList<>();

        public Builder id(int id) {
            this.id = id;
            return this;
        }

        public Builder area(long area) {
            this.area = area;
            return this;
        }

        public Builder carCount(int carCount) {
            this.carCount = carCount;
            return this;
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder description(String description) {
            this.description = description;
            return this;
        }

        /**
         * Splits on exactly comma-space: "Car A, Car B" gives two names, "A,B" stays one, and ""
         * adds a single empty name. Repeated calls append, and null leaves the list unchanged.
         */
        public Builder carNames(String carNames) {
            if (carNames != null) {
                String[] arrCarNames = carNames.split(", ");
                this.carNames.addAll(Arrays.asList(arrCarNames));
            }
            return this;
        }
    }

}
