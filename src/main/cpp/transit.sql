-- Schema of the timetable file (transit.dat): an SQLite database that native-lib.cpp opens read-only.
-- Units: coordinates in millionths of a degree; stop times in minutes after the service day's
-- midnight (a trip running past midnight has times of 1440 and more); dates as yyyyMMdd integers;
-- service days as a bitmask, Monday 0x40, Tuesday 0x20 ... Saturday 0x02, Sunday 0x01.

CREATE TABLE agency (
    id INTEGER PRIMARY KEY,
    agency_id TEXT NOT NULL,                -- the feed's agency id
    name TEXT NOT NULL
);

CREATE TABLE suburb (
    id INTEGER PRIMARY KEY,
    name TEXT NOT NULL
);

CREATE TABLE stop (
    id INTEGER PRIMARY KEY,
    stop_id TEXT NOT NULL UNIQUE,           -- the stop number shown to riders, e.g. '1234'
    name TEXT NOT NULL,
    lat INTEGER NOT NULL,
    lon INTEGER NOT NULL,
    suburb_id INTEGER REFERENCES suburb(id),
    parent_id INTEGER REFERENCES stop(id),  -- the station this stop belongs to
    is_station INTEGER NOT NULL DEFAULT 0   -- 1: a station, the parent of its platform stops
);
CREATE INDEX stop_lat_lon ON stop(lat, lon);
CREATE INDEX stop_parent ON stop(parent_id);
CREATE INDEX stop_suburb ON stop(suburb_id);

CREATE TABLE route (
    id INTEGER PRIMARY KEY,
    route_id TEXT NOT NULL UNIQUE,          -- the feed's route id
    agency_id INTEGER NOT NULL REFERENCES agency(id),
    short_name TEXT NOT NULL DEFAULT '',
    long_name TEXT NOT NULL DEFAULT '',
    type INTEGER NOT NULL,                  -- 0 tram, 1 subway, 2 rail, 3 bus, 4 ferry ...
    color TEXT NOT NULL DEFAULT '',
    text_color TEXT NOT NULL DEFAULT ''
);
CREATE INDEX route_agency ON route(agency_id);

CREATE TABLE trip (
    id INTEGER PRIMARY KEY,
    trip_id TEXT NOT NULL,                  -- the feed's trip id, as the realtime feed names it
    route_id INTEGER NOT NULL REFERENCES route(id),
    headsign TEXT NOT NULL DEFAULT '',
    direction INTEGER NOT NULL DEFAULT 0,   -- 0 or 1
    wheelchair INTEGER NOT NULL DEFAULT 0,  -- 1: wheelchair accessible
    days INTEGER NOT NULL,                  -- service days bitmask
    start_date INTEGER NOT NULL,            -- first and last service day, yyyyMMdd
    end_date INTEGER NOT NULL
);
CREATE INDEX trip_route ON trip(route_id);

CREATE TABLE stop_time (
    trip_id INTEGER NOT NULL REFERENCES trip(id),
    sequence INTEGER NOT NULL,              -- order of the stop in the trip
    stop_id INTEGER NOT NULL REFERENCES stop(id),
    arrival INTEGER NOT NULL,               -- minutes after the service day's midnight
    departure INTEGER NOT NULL,
    PRIMARY KEY (trip_id, sequence)
) WITHOUT ROWID;
CREATE INDEX stop_time_stop ON stop_time(stop_id, departure);
